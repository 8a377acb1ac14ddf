/*
 * Abstract persisted base for pool entries. All subclasses share the single pool_entry table, and
 * its entry_type column tells them apart. Each entry carries a required entryId, which subclasses
 * set through setEntryId. Subclasses supply the wrapped Poolable and dispatch themselves to the
 * matching PoolEntryVisitor overload in accept.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@Table(name="pool_entry")
@DiscriminatorColumn(
  name="entry_type",
  discriminatorType=DiscriminatorType.STRING
)
public abstract class PoolEntry implements Serializable {
	
  @Id
  @GeneratedValue
  private Long id;
	
  @Column(name="entry_id", nullable=false)
  private String entryId;
	
  protected PoolEntry() {
  }
	
  public Long getId() {
    return this.id;
  }
	
  public String getEntryId() {
    return this.entryId;
  }
	
  protected void setEntryId(String entryId) {
    if (entryId == null) {
      throw new NullPointerException("'entryId' cannot be null");
    }
    this.entryId = entryId;
  }
	
  public abstract Poolable getPoolable();
	
  public abstract void accept(PoolEntryVisitor visitor);
}
