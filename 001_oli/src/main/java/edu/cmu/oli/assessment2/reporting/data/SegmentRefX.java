/*
 * Describes one segment of a course structure by context GUID, with its parent GUID, grain size,
 * optional numeric index, label, title and description. Identity rests on the context GUID alone,
 * which is fixed at construction. The label helpers combine label, index and title into display
 * text.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class SegmentRefX implements Serializable {

	private static final long serialVersionUID = 2L;

	private String contextGuid;
	private String parentGuid;
	private String grainSize;
	private Integer grainIndex;
	private String label;
	private String title;
	private String description;

	protected SegmentRefX() {
	}

	public SegmentRefX(String contextGuid) {
		this.setContextGuid(contextGuid);
	}

	public String getContextGuid() {
		return this.contextGuid;
	}

	/**
	 * Private, so the GUID cannot change after construction; a null argument throws
	 * NullPointerException.
	 */
	private void setContextGuid(String contextGuid) {
		if (contextGuid == null) {
			throw new NullPointerException("contextGuid cannot be null");
		}
		this.contextGuid = contextGuid;
	}

	public String getParentGuid() {
		return this.parentGuid;
	}

	public void setParentGuid(String parentGuid) {
		this.parentGuid = parentGuid;
	}

	public String getGrainSize() {
		return grainSize;
	}

	public void setGrainSize(String grainSize) {
		this.grainSize = grainSize;
	}

	public Integer getGrainIndex() {
		return this.grainIndex;
	}

	public void setGrainIndex(Integer grainIndex) {
		this.grainIndex = grainIndex;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * With label "Unit" and index 3 this gives "Unit 3"; with a null index it gives just "Unit",
	 * with no trailing space.
	 */
	public String getLabelAndNumber() {
		StringBuilder buf = new StringBuilder();
		buf.append(label);
		if (grainIndex != null) {
			buf.append(" ");
			buf.append(grainIndex.toString());
		}
		return buf.toString();
	}

	/**
	 * The space after the label is always written. Label "Unit", index 3 and title "Intro" give
	 * "Unit 3: Intro", while a null index gives "Unit : Intro".
	 */
	public String getLabelAndTitle() {
		StringBuilder buf = new StringBuilder();
		buf.append(label);
		buf.append(" ");
		if (grainIndex != null) {
			buf.append(grainIndex.toString());
		}
		buf.append(": ");
		buf.append(title);
		return buf.toString();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return contextGuid;
	}

	/**
	 * Equality uses only the context GUID; parent, label, title and index are ignored, matching
	 * hashCode.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (otherObject == this) {
			return true;
		}
		if (otherObject == null) {
			return false;
		}
		if (getClass() != otherObject.getClass()) {
			return false;
		}
		final SegmentRefX other = (SegmentRefX) otherObject;
		if (this.contextGuid == null ? other.contextGuid != null : !this.contextGuid.equals(other.contextGuid)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 13 * hash + (this.contextGuid != null ? this.contextGuid.hashCode() : 0);
		return hash;
	}
}
