/*
 * Persists one ordered page of an assessment: an id string, a sequence number, a title and a list
 * of node wrappers stored through a join table with a position column. Callers add and read plain
 * Sequenceable items, because addNode wraps each in the node class matching its type while getNode
 * and nodes() unwrap it through getEntry. getNodes and visitNodes expose the wrappers themselves.
 * Equality and hashing use pageId, number and title only, not the nodes or the generated id.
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
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

@Entity
@Table(name = "page")
public class Page implements Serializable {
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * The specified ID of the page.
	 */
	@Column(name = "page_id")
	private String pageId;

	/**
	 * The sequence number for the page.
	 */
	@Column(name = "number", nullable = false)
	private int number;

	/**
	 * Title for the page.
	 */
	@Column(name = "title")
	private String title;

	/**
	 * The nodes that are part of this page
	 */
	@OneToMany(cascade=CascadeType.ALL)
	@JoinTable(name = "page_node", 
			joinColumns = @JoinColumn(name = "page_id", nullable = false), 
			inverseJoinColumns = @JoinColumn(name = "assessment_node_id", nullable = false))
	@IndexColumn(name = "position")
	private List<AssessmentNode> nodes;

	public Page() {
		nodes = new ArrayList<AssessmentNode>();
	}

	public Long getId() {
		return id;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String id) {
		pageId = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int num) {
		number = num;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String t) {
		title = t;
	}

	public boolean hasNodes() {
		return !nodes.isEmpty();
	}

	public int getNumNodes() {
		return nodes.size();
	}

	public Sequenceable getNode(int idx) {
		return nodes.get(idx).getEntry();
	}

	/**
	 * A Sequenceable of none of the six listed kinds throws AssertionError and leaves the list
	 * unchanged.
	 */
	public void addNode(Sequenceable s) {
		if (s == null) {
			throw new NullPointerException("'s' cannot be null");
		}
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

	public List<AssessmentNode> getNodes() {
		return nodes;
	}

	/**
	 * Visits the wrappers in stored order, so the visitor sees nodes in page order.
	 */
	public void visitNodes(AssessmentNodeVisitor v) {
		for (AssessmentNode n : nodes) {
			n.accept(v);
		}
	}

	/**
	 * Unwraps each node as it is returned; remove deletes the wrapper from the backing list, so it
	 * changes the page itself.
	 */
	public Iterator<Sequenceable> nodes() {
		return new Iterator<Sequenceable>() {
			private final Iterator<AssessmentNode> delegate = nodes.iterator();

			@Override
			public boolean hasNext() {
				return delegate.hasNext();
			}

			@Override
			public Sequenceable next() {
				return delegate.next().getEntry();
			}

			@Override
			public void remove() {
				delegate.remove();
			}
		};
	}

	//
	// Object implementation
	//

	@Override
	public String toString() {
		// Returns null while pageId is unset.
		return pageId;
	}

	@Override
	public int hashCode() {
		// With pageId and title null and number 3, the hash is 7*(7*(7*1+0)+3)+0 = 364.
		int result = 1;
		result = 7 * result + (pageId == null ? 0 : pageId.hashCode());
		result = 7 * result + number;
		result = 7 * result + (title == null ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof Page)) {
			return false;
		} else {
			Page other = (Page) obj;
			if (pageId == null) {
				if (other.getPageId() != null) {
					return false;
				}
			} else if (!pageId.equals(other.getPageId())) {
				return false;
			}
			if (number != other.getNumber()) {
				return false;
			}
			if (title == null) {
				if (other.getTitle() != null) {
					return false;
				}
			} else if (!title.equals(other.getTitle())) {
				return false;
			}
		}
		return true;
	}
}
