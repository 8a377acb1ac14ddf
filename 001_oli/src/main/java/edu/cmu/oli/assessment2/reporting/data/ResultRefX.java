/*
 * Identifies one result by activity GUID, user GUID and an optional attempt number, and serves as
 * the map key in ProgressGrid. The fields have no setters, so a constructed key's hash cannot
 * change while it sits in a map.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class ResultRefX implements Serializable {

	private static final long serialVersionUID = 1L;

	private String activityGuid;
	private String userGuid;
	private Integer attempt;

	protected ResultRefX() {
	}

	/**
	 * Leaves attempt null, which makes this key distinct from every key that carries an attempt
	 * number.
	 */
	public ResultRefX(String activityGuid, String userGuid) {
		this(activityGuid, userGuid, null);
	}

	/**
	 * Both GUIDs are required and checked before any field is set; attempt may be null.
	 */
	public ResultRefX(String activityGuid, String userGuid, Integer attempt) {
		if (activityGuid == null) {
			throw new NullPointerException("'activityGuid' cannot be null");
		}
		if (userGuid == null) {
			throw new NullPointerException("'userGuid' cannot be null");
		}
		this.activityGuid = activityGuid;
		this.userGuid = userGuid;
		this.attempt = attempt;
	}

	public String getActivityGuid() {
		return activityGuid;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public Integer getAttempt() {
		return attempt;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append("activity=").append(this.activityGuid).append(",");
		buf.append("user=").append(this.userGuid).append(",");
		buf.append("attempt=").append(this.attempt).append("]");
		return buf.toString();
	}

	/**
	 * Combines the three fields with multiplier 7 and hashes a null attempt as 0, consistent with
	 * equals.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = result * 7 + getActivityGuid().hashCode();
		result = result * 7 + getUserGuid().hashCode();
		result = result * 7 + (getAttempt() == null ? 0 : getAttempt().hashCode());
		return result;
	}

	/**
	 * All three fields must match; a null attempt matches only another null attempt, so attempt 1
	 * and no attempt are different keys.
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
		final ResultRefX other = (ResultRefX) otherObject;
		if (!this.activityGuid.equals(other.getActivityGuid())) {
			return false;
		}
		if (!this.userGuid.equals(other.getUserGuid())) {
			return false;
		}
		if (this.attempt == null) {
			if (other.getAttempt() != null) {
				return false;
			}
		} else {
			if (!this.attempt.equals(other.getAttempt())) {
				return false;
			}
		}
		return true;
	}
}
