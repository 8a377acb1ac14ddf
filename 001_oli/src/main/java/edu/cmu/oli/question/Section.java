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
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

/**
 * <p>A section is a collection or group of resources.  A section can contain any combination of content,
 * questions, subsections, selections, inline pools and question bank references.</p>
 *
 */
@Entity
@Table(name = "`section`")
public class Section implements Poolable, Serializable {
	
	@Id @GeneratedValue
	private Long id;
	
	/**
	 * A unique identifier for the section.
	 */
	@Column(name = "section_id", nullable = false)
	private String sectionId;
	
	/*
	 * The title of the section.
	 */
	@Column(name = "title")
	private String title;
	
	/*
	 * Items within the section.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinTable(
		name = "section_node",
		joinColumns = @JoinColumn(name = "section_id", nullable = false),
		inverseJoinColumns = @JoinColumn(name = "assessment_node_id", nullable = false))
	@IndexColumn(name = "position")
	private List<AssessmentNode> nodes = new ArrayList<AssessmentNode>();
	
	
	
	
	/**
	 * Zero argument constructor required by JPA.
	 */
	public Section() {
		// intentionally empty
	}
	
	/**
	 * Constructs a section with the specified unique identifier.
	 *
	 * @param sectionId -the unique identifier
	 */
	public Section(String sectionId) {
		setSectionId(sectionId);
	}
	
	
	
	
	public Long getId() {
		return id;
	}
	
	/**
	 * Returns the unique identifier for the section.
	 *
	 * @return the unique identifier for the section
	 */
	public String getSectionId() {
		return sectionId;
	}
	
	/**
	 * Sets the unique identifier for the section.
	 *
	 * @param sectionId -the unique identifier for the section
	 */
	public void setSectionId(String sectionId) {
		// A non-null id is required because `hashCode`, `equals` and `toString` dereference it
		// unchecked.
		if (sectionId == null) throw new NullPointerException("'sectionId' cannot be null");
		this.sectionId = sectionId;
	}
	
	/**
	 * Returns the title of this section.
	 *
	 * @return the title of this section
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Sets the title of this section.
	 *
	 * @param title -the title of this section
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Returns true if this section has at least one assessment node mapped to it; false otherwise.
	 *
	 * @return true if this section has at least one assessment node mapped to it; false otherwise
	 */
	public boolean hasNodes() {
		return !nodes.isEmpty();
	}
	
	/**
	 * Returns the number of assessment nodes that are mapped to this section.
	 *
	 * @return the number of assessment nodes that are mapped to this section
	 */
	public int getNumNodes() {
		return nodes.size();
	}
	
	/**
	 * Returns the sequenceable instance at the specified position of the list of assessment nodes that are
	 * mapped to this section.
	 *
	 * @param pos -the node's position
	 * @return the sequenceable instance at the specified position
	 */
	public Sequenceable getNode(int pos) {
		// Returns the wrapped entry, not the node. A position outside 0 to `getNumNodes() - 1`
		// throws from `List.get`.
		return nodes.get(pos).getEntry();
	}
	
	/**
	 * Adds the specified content block to the end of the list of assessment nodes that is mapped to this
	 * section.
	 *
	 * @param c -the content block to add to the section
	 */
	public void addContentBlock(ContentBlock c) {
		if (c == null) {
			throw new NullPointerException("'c' cannot be null");
		}
		
		nodes.add(new ContentBlockNode(c));
	}
	
	/**
	 * Adds the specified question to the end of the list of assessment nodes that is mapped to this section.
	 *
	 * @param q -the question to add to the section
	 */
	public void addQuestion(Question q) {
		if (q == null) {
			throw new NullPointerException("'q' cannot be null");
		}
		
		nodes.add(new QuestionNode(q));
	}
	
	/**
	 * Adds the specified question bank reference to the end of the list of assessment nodes that is mapped
	 * to this section.
	 *
	 * @param ref -the question bank reference to add to the section
	 */
	public void addQuestionBankRef(QuestionBankRef ref) {
		if (ref == null) {
			throw new NullPointerException("'ref' cannot be null");
		}
		
		nodes.add(new QuestionBankRefNode(ref));
	}
	
	/**
	 * Adds the specified sequenceable instance to the list of assessment nodes that is mapped to this section.
	 *
	 * @param s -the sequenceable instance to add
	 */
	public void addNode(Sequenceable s) {
		if (s == null) {
			throw new NullPointerException("'s' cannot be null");
		}
		
		// Each supported entry type is wrapped in its matching node type. Any other `Sequenceable`
		// raises `AssertionError` and leaves the list unchanged.
		if (s instanceof ContentBlock) {
			nodes.add(new ContentBlockNode((ContentBlock) s));
		} else if (s instanceof Question) {
			nodes.add(new QuestionNode((Question) s));
		} else if (s instanceof Section) {
			nodes.add(new SectionNode((Section) s));
		} else if (s instanceof Selection) {
			nodes.add(new SelectionNode((Selection) s));
		} else if (s instanceof InlinePool) {
			nodes.add(new InlinePoolNode((InlinePool) s));
		} else if (s instanceof QuestionBankRef) {
			nodes.add(new QuestionBankRefNode((QuestionBankRef) s));
		} else {
			throw new AssertionError("unsupported sequenceable type");
		}
	}
	
	/**
	 * Returns the list of assessment nodes that belong to this section.
	 *
	 * @return the list of assessment nodes that belong to this section
	 */
	public List<AssessmentNode> getNodes() {
		// Returns the live list, so additions or removals by the caller change this section's
		// persisted node order directly.
		return nodes;
	}
	
	/**
	 * Traverses this section's sequence of assessment nodes, visiting each node with the specified assessment
	 * node visitor.
	 *
	 * @param visitor -the assessment node visitor
	 */
	public void visitNodes(AssessmentNodeVisitor visitor) {
		for (AssessmentNode node : nodes) {
			node.accept(visitor);
		}
	}
	
	/**
	 * The given list is adopted as is, so later changes the caller makes to it show up in this
	 * section.
	 */
	public void setNodes(List<AssessmentNode> nodes) {
		this.nodes = nodes;
	}
	
	/**
	 * Returns an iterator over this section's set of sequenceable instances.
	 *
	 * @return an iterator over this section's set of sequenceable instances
	 */
	public Iterator<Sequenceable> nodes() {
		// Unwraps each node to its entry. `remove` deletes the underlying assessment node from the
		// section.
		return new Iterator<Sequenceable>() {
			private final Iterator<AssessmentNode> iterator = nodes.iterator();
			
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}
			
			@Override
			public Sequenceable next() {
				return iterator.next().getEntry();
			}
			
			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}
	
	@Override
	public void accept(SequenceableVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public String toString() {
		return sectionId;
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Identity rests on the section id and title only; the database id and the nodes are
		// ignored.
		result = 7 * result + sectionId.hashCode();
		result = 7 * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof Section)) return false;
		
		final Section section = (Section) obj;
		
		if (!sectionId.equals(section.getSectionId())) return false;
		
		if (title == null) {
			if (section.getTitle() != null) return false;
		} else if (!title.equals(section.getTitle())) return false;
		
		return true;
	}// equals(Object)
}
