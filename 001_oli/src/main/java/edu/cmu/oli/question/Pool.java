/*
 * Persists an ordered list of entries, each wrapping a Section or a Question, together with titles
 * and an optional content block. addEntry wraps each poolable in PooledSection or PooledQuestion
 * according to its runtime type. getPoolable and the poolables iterator unwrap entries again
 * through PoolEntry.getPoolable. visitEntries passes each entry to a PoolEntryVisitor in list
 * order. Equality and hashing depend only on poolId.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

@Entity
@Table(name="pool")
@NamedQueries({
  // The subquery picks the highest version recorded for the GUID, so only the pool attached to the
  // latest version is returned.
  @NamedQuery(
    name="findPoolByCurrentResource",
    query="SELECT p FROM PoolResource r, Pool p " +
          "WHERE r.pool = p " +
	  "AND r.resourceGuid = :resourceGuid " +
	  "AND r.version = (SELECT max(r.version) FROM PoolResource r WHERE r.resourceGuid = :resourceGuid)"
  )
})
public class Pool implements Serializable {
	
  @Id
  @GeneratedValue
  private Long id;

  @Column(name="pool_id", nullable=false)
  private String poolId;
	
  @Column(name="title")
  private String title;
	
  // The column holds at most 30 characters.
  @Column(name="short_title", length=30)
  private String shortTitle;
	
  @OneToOne(cascade=CascadeType.ALL)
  @JoinColumn(name="content_block_id")
  private ContentBlock content;
	
  // The non-null join column ties each entry to one pool. CascadeType.ALL saves and deletes
  // entries together with the pool, and position keeps their order.
  @OneToMany(cascade=CascadeType.ALL)
  @JoinColumn(name="pool_id", nullable=false)
  @IndexColumn(name="position")
  private List<PoolEntry> entries = new ArrayList<PoolEntry>();

  protected Pool() {
  }
	
  public Pool(String poolId) {
    this.setPoolId(poolId);
  }

  public Long getId() {
    return this.id;
  }

  public String getPoolId() {
    return this.poolId;
  }

  private void setPoolId(String poolId) {
    if (poolId == null) {
      throw new NullPointerException("'poolId' cannot be null");
    }
    this.poolId = poolId;
  }

  public String getTitle() {
    return this.title;
  }
	
  public void setTitle(String title) {
    this.title = title;
  }

  public String getShortTitle() {
    return this.shortTitle;
  }
	
  public void setShortTitle(String title) {
    this.shortTitle = title;
  }
	
  public ContentBlock getContent() {
    return this.content;
  }
	
  public void setContent(ContentBlock content) {
    this.content = content;
  }
	
  public boolean hasEntries() {
    return !this.entries.isEmpty();
  }
	
  public int getNumEntries() {
    return this.entries.size();
  }
	
  public PoolEntry getEntry(int index) {
    return this.entries.get(index);
  }
	
  public Poolable getPoolable(int index) {
    return this.getEntry(index).getPoolable();
  }
	
  public void addEntry(Poolable p) {
    if (p == null) {
      throw new NullPointerException("'p' cannot be null");
    }
    // Section is tested before Question. Any other Poolable type throws an AssertionError, which
    // is an Error rather than an Exception.
    if (p instanceof Section) {
      this.entries.add(new PooledSection((Section) p));
    }
    else if (p instanceof Question) {
      this.entries.add(new PooledQuestion((Question) p));
    }
    else {
      throw new AssertionError("unsupported poolable type");
    }
  }
	
  public List<PoolEntry> getEntries() {
    return this.entries;
  }
	
  public void visitEntries(PoolEntryVisitor visitor) {
    for (PoolEntry entry : this.entries) {
      entry.accept(visitor);
    }
  }
	
  public Iterator<PoolEntry> entries() {
    return this.getEntries().iterator();
  }
	
  public Iterator<Poolable> poolables() {
    // The returned iterator wraps the live entries iterator, so remove() deletes the whole entry
    // from this pool.
    return new Iterator<Poolable>() {
      private final Iterator<PoolEntry> i = entries.iterator();
			@Override
      public boolean hasNext() {
        return this.i.hasNext();
      }
			@Override
      public Poolable next() {
        return this.i.next().getPoolable(); 
      }
			@Override
      public void remove() {
        this.i.remove();
      }
    };
  }

  @Override
  public String toString() {
    return this.poolId;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // poolId is never null after the public constructor, so hashing and equality can dereference
    // it directly.
    result = 7 * result + this.poolId.hashCode();
    return result;
  }
	
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof Pool)) return false;
		
    Pool pool = (Pool) o;

    if (!this.poolId.equals(pool.getPoolId())) return false;
		
    return true;
  }
}
