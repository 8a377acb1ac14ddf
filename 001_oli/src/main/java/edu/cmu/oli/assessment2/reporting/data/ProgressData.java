/*
 * Records when something was first accessed, last accessed, last modified, started and finished,
 * along with an access count. Each date is optional, and the is-methods turn its presence into a
 * flag, so a null date means the event has not been recorded. The copy constructor yields a
 * snapshot with its own Date objects. Equals and hashCode cover all six fields, so instances
 * compare by content.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;
import java.util.Date;

public class ProgressData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date firstAccessed;
	private Date lastAccessed;
	private Date lastModified;
	private Date dateStarted;
	private Date dateFinished;
	/**
	 * Starts at 0, so a fresh instance shows no accesses by count as well as by date.
	 */
	private int accessCount = 0;

	public ProgressData() {
	}

	/**
	 * Copies each Date into a new Date built from its millisecond time, so later changes to the
	 * source's Date objects do not reach the copy. Null dates stay null, and a null source throws
	 * NullPointerException.
	 */
	public ProgressData(ProgressData other) {
		if (other == null) {
			throw new NullPointerException("'other' cannot be null");
		}
		if (other.getFirstAccessed() != null) {
			setFirstAccessed(new Date(other.getFirstAccessed().getTime()));
		}
		if (other.getLastAccessed() != null) {
			setLastAccessed(new Date(other.getLastAccessed().getTime()));
		}
		if (other.getLastModified() != null) {
			setLastModified(new Date(other.getLastModified().getTime()));
		}
		if (other.getDateStarted() != null) {
			setDateStarted(new Date(other.getDateStarted().getTime()));
		}
		if (other.getDateFinished() != null) {
			setDateFinished(new Date(other.getDateFinished().getTime()));
		}
		setAccessCount(other.getAccessCount());
	}

	public Date getFirstAccessed() {
		return firstAccessed;
	}

	public void setFirstAccessed(Date dateAccessed) {
		this.firstAccessed = dateAccessed;
	}

	/**
	 * Keys off the last-access date, not the first-access date, so an instance with only
	 * firstAccessed set still reports false.
	 */
	public boolean isAccessed() {
		return (getLastAccessed() != null);
	}

	public Date getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(Date dateAccessed) {
		this.lastAccessed = dateAccessed;
	}

	public boolean isModified() {
		return (getLastModified() != null);
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date dateModified) {
		this.lastModified = dateModified;
	}

	public boolean isStarted() {
		return (getDateStarted() != null);
	}

	public Date getDateStarted() {
		return dateStarted;
	}

	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}

	/**
	 * True once a finish date is set; this does not require a start date.
	 */
	public boolean isFinished() {
		return (getDateFinished() != null);
	}

	public Date getDateFinished() {
		return dateFinished;
	}

	public void setDateFinished(Date dateFinished) {
		this.dateFinished = dateFinished;
	}

	public int getAccessCount() {
		return accessCount;
	}

	public void setAccessCount(int accessCount) {
		this.accessCount = accessCount;
	}

	/**
	 * Folds each field into the result with multiplier 7, using 0 for a null date; int overflow
	 * wraps around, which only alters the hash value.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = result * 7 + (firstAccessed == null ? 0 : firstAccessed.hashCode());
		result = result * 7 + (lastAccessed == null ? 0 : lastAccessed.hashCode());
		result = result * 7 + (lastModified == null ? 0 : lastModified.hashCode());
		result = result * 7 + (dateStarted == null ? 0 : dateStarted.hashCode());
		result = result * 7 + (dateFinished == null ? 0 : dateFinished.hashCode());
		result = result * 7 + accessCount;
		return result;
	}

	/**
	 * Compares every date with Date.equals, meaning the same millisecond time, and treats two
	 * nulls as matching; the access count must match exactly.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		final ProgressData that = (ProgressData) other;
		if (this.firstAccessed == null) {
			if (that.getFirstAccessed() != null) {
				return false;
			}
		} else {
			if (!this.firstAccessed.equals(that.getFirstAccessed())) {
				return false;
			}
		}
		if (this.lastAccessed == null) {
			if (that.getLastAccessed() != null) {
				return false;
			}
		} else {
			if (!this.lastAccessed.equals(that.getLastAccessed())) {
				return false;
			}
		}
		if (this.lastModified == null) {
			if (that.getLastModified() != null) {
				return false;
			}
		} else {
			if (!this.lastModified.equals(that.getLastModified())) {
				return false;
			}
		}
		if (this.dateStarted == null) {
			if (that.getDateStarted() != null) {
				return false;
			}
		} else {
			if (!this.dateStarted.equals(that.getDateStarted())) {
				return false;
			}
		}
		if (this.dateFinished == null) {
			if (that.getDateFinished() != null) {
				return false;
			}
		} else {
			if (!this.dateFinished.equals(that.getDateFinished())) {
				return false;
			}
		}
		if (this.accessCount != that.getAccessCount()) {
			return false;
		}
		return true;
	}
}
