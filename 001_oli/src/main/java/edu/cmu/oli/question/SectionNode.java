package edu.cmu.oli.question;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * A section node binds a section, which is an entity, to a position in a sequence of assessment nodes.
 *
 */
@Entity
@DiscriminatorValue("section")
public class SectionNode extends AssessmentNode {
	
	/**
	 * Cascade ALL means saving or deleting the node saves or deletes the wrapped section.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "section_id")
	private Section section;
	
	
	
	
	/**
	 * Zero-argument constructor required by JPA.
	 */
	protected SectionNode() {
		// intentionally empty
	}
	
	/**
	 * Constructs a section node that contains the specified section.
	 *
	 * @param section -the section to include in this assessment node
	 */
	public SectionNode(Section section) {
		// Rejecting null here lets `hashCode` and `equals` dereference the section unchecked.
		if (section == null) {
			throw new NullPointerException("'section' cannot be null");
		}
		
		this.section = section;
	}
	
	
	
	
	/**
	 * Returns the section contained in this section node.
	 *
	 * @return the section contained in this section node
	 */
	public Section getSection() {
		return section;
	}
	
	@Override
	public Sequenceable getEntry() {
		return section;
	}
	
	@Override
	public void accept(AssessmentNodeVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// The hash comes only from the contained section, which hashes its id and title.
		result = 7 * result + section.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof SectionNode)) return false;
		
		final SectionNode node = (SectionNode) obj;
		
		if (!section.equals(node.getSection())) return false;
		
		return true;
	}// equals(Object)
}
