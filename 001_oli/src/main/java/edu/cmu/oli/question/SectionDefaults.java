package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;

/**
 * A section defaults entity is a persistence entity class for storing default assessment options for sections of a curriculum.
 * The section GUID, resource type and high-stakes flag together uniquely identify an entry.
 *
 */
@Entity
@Table(
	name = "section_defaults",
	uniqueConstraints = { @UniqueConstraint(columnNames = { "section_guid", "resource_type_id", "high_stakes" }) })
@NamedQueries({ 
	// The second query filters on the same three columns as the unique constraint, so it matches
	// at most one row.
	@NamedQuery(
		name = "SectionDefaults.findBySection",
		query = "SELECT d FROM SectionDefaults d WHERE d.sectionGuid = :sectionGuid"),
	@NamedQuery(
		name = "SectionDefaults.findBySectionTypeAndStakes",
		query = "SELECT d FROM SectionDefaults d WHERE d.sectionGuid = :sectionGuid AND d.resourceTypeId = :resourceTypeId AND d.highStakes = :highStakes")
	})
public class SectionDefaults implements Serializable {
	
	@Id @GeneratedValue
	private Long id;
	
	/**
	 * The GUID of the section this default is used in.
	 */
	@Column(name = "section_guid", nullable = false, length = 32)
	@Index(name="section_guid_idx")
	private String sectionGuid;
	
	// Together with the section GUID and the stakes flag, this forms the unique key.
	@Column(name = "resource_type_id", nullable = false)
	@Index(name="resource_type_id_idx")
	private String resourceTypeId;
	
	@Column(name = "high_stakes", nullable = false)
	private boolean highStakes;
	
	// With cascade ALL, persisting or removing a defaults row does the same to its options.
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "assessment_options_id")
	private AssessmentOptions options;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_created")
	private Date dateCreated;
	
	
	
	
	/**
	 * Zero-argument constructor required by JPA.
	 */
	protected SectionDefaults() {
		// intentionally empty
	}
	
	/**
	 * Creates a new section defaults instance with the specified section GUID, resource type, stakes and
	 * options.
	 *
	 * @param sectionGuid -the GUID of the section this default is used in
	 * @param resourceTypeId -the type of resource for which these assessment defaults are to be applied
	 * @param highStakes -assessment defaults for a high-stakes version of the resource
	 * @param options -the default assessment options to be used for the section
	 */
	public SectionDefaults(String sectionGuid, String resourceTypeId, boolean highStakes, AssessmentOptions options) {
		// These setters reject null for the GUID, resource type and options. The key fields are
		// set only here, because the setters are private.
		setSectionGuid(sectionGuid);
		setResourceTypeId(resourceTypeId);
		setHighStakes(highStakes);
		setOptions(options);
	}
	
	
	
	
	public Long getId() {
		return id;
	}
	
	/**
	 * Returns the GUID of the section this default is used in.
	 *
	 * @return the GUID of the section this default is used in
	 */
	public String getSectionGuid() {
		return sectionGuid;
	}
	
	public String getResourceTypeId() {
		return resourceTypeId;
	}
	
	public boolean getHighStakes() {
		return highStakes;
	}
	
	/**
	 * Returns the default assessment options.
	 *
	 * @return the default assessment options
	 */
	public AssessmentOptions getOptions() {
		return options;
	}
	
	public Date getDateCreated() {
		return dateCreated;
	}
	
	// The constructor never sets this, so it stays null until assigned through this setter.
	public void setDateCreated(Date dateCreated){
		this.dateCreated = dateCreated;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		
		b.append("sectionGuid=").append(sectionGuid).append(", ");
		b.append("resourceTypeId=").append(resourceTypeId).append(", ");
		b.append("highStakes=").append(highStakes).append("]");
		
		return b.toString();
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Hashes the same three fields that form the unique constraint and that `equals` compares.
		// The options and creation date do not affect identity.
		result = 7 * result + sectionGuid.hashCode();
		result = 7 * result + resourceTypeId.hashCode();
		result = 7 * result + (highStakes == true ? 1 : 0);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof SectionDefaults)) return false;
		
		final SectionDefaults defaults = (SectionDefaults) obj;
		
		if (!sectionGuid.equals(defaults.getSectionGuid())) return false;
		if (!resourceTypeId.equals(defaults.getResourceTypeId())) return false;
		if (highStakes != defaults.getHighStakes()) return false;
		
		return true;
	}// equals(Object)
	
	private void setSectionGuid(String sectionGuid) {
		if (sectionGuid == null) throw new NullPointerException("'sectionGuid' cannot be null");
		this.sectionGuid = sectionGuid;
	}
	
	private void setResourceTypeId(String resourceTypeId) {
		if (resourceTypeId == null) throw new NullPointerException("'resourceTypeId' cannot be null");
		this.resourceTypeId = resourceTypeId;
	}
	
	private void setHighStakes(boolean highStakes) {
		this.highStakes = highStakes;
	}
	
	private void setOptions(AssessmentOptions options) {
		if (options == null) throw new NullPointerException("'options' cannot be null");
		this.options = options;
	}
}
