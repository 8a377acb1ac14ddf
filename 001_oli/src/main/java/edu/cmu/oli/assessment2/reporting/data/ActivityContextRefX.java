/*
 * Holds a reference to one activity within a context, plus display and ordering attributes such as
 * titles, purpose, resource type, position and source link title. The context GUID is set once
 * through the constructor and cannot change afterwards. Because equals, hashCode and toString rely
 * only on that GUID, they stay stable while the other fields are edited.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class ActivityContextRefX implements Serializable {

	private static final long serialVersionUID = 2L;

	private String contextGuid;
	private String activityGuid;
	private String title;
	private String shortTitle;
	private String purpose;
	private String resourceTypeId;
	private int position;
	private String sourceLinkTitle;
	
	
	/**
	 * Leaves contextGuid null; equals and hashCode tolerate that case and treat two such instances
	 * as equal.
	 */
	protected ActivityContextRefX() {
	}

	public ActivityContextRefX(String contextGuid) {
		this.setContextGuid(contextGuid);
	}

	public String getContextGuid() {
		return this.contextGuid;
	}

	/**
	 * Private, so the GUID is fixed after construction; a null argument throws
	 * NullPointerException before the field is set.
	 */
	private void setContextGuid(String contextGuid) {
		if (contextGuid == null) {
			throw new NullPointerException("contextGuid cannot be null");
		}
		this.contextGuid = contextGuid;
	}

	public String getActivityGuid() {
		return this.activityGuid;
	}

	public void setActivityGuid(String activityGuid) {
		this.activityGuid = activityGuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getResourceTypeId() {
		return resourceTypeId;
	}

	public void setResourceTypeId(String resourceTypeId) {
		this.resourceTypeId = resourceTypeId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getSourceLinkTitle() {
		return sourceLinkTitle;
	}

	public void setSourceLinkTitle(String sourceLinkTitle) {
		this.sourceLinkTitle = sourceLinkTitle;
	}

	@Override
	public String toString() {
		return contextGuid;
	}

	/**
	 * Two references are equal when they are the same class and share a context GUID. Titles,
	 * position and the rest are ignored, so two differently titled copies compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		final ActivityContextRefX that = (ActivityContextRefX) o;
		if (this.contextGuid == null ? that.contextGuid != null : !this.contextGuid.equals(that.contextGuid)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 89 * hash + (this.contextGuid != null ? this.contextGuid.hashCode() : 0);
		return hash;
	}
}
