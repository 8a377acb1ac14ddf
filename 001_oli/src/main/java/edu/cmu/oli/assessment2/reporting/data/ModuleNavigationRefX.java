/*
 * Groups the previous, current and next segments around one position in a module, each as a
 * SegmentRefX that may be null. Equality and hashing combine the three slots. Because SegmentRefX
 * compares and hashes by context GUID alone, two navigations match when their three GUIDs match,
 * whatever the segment titles.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class ModuleNavigationRefX implements Serializable {

	private static final long serialVersionUID = 1L;

	private SegmentRefX previous;
	private SegmentRefX current;
	private SegmentRefX next;

	public ModuleNavigationRefX() {
	}

	public ModuleNavigationRefX(SegmentRefX previous, SegmentRefX current, SegmentRefX next) {
		this.previous = previous;
		this.current = current;
		this.next = next;
	}

	public SegmentRefX getCurrent() {
		return current;
	}

	public void setCurrent(SegmentRefX current) {
		this.current = current;
	}

	public SegmentRefX getNext() {
		return next;
	}

	public void setNext(SegmentRefX next) {
		this.next = next;
	}

	public SegmentRefX getPrevious() {
		return previous;
	}

	public void setPrevious(SegmentRefX previous) {
		this.previous = previous;
	}

	/**
	 * Each segment prints as its context GUID, since SegmentRefX.toString returns only that.
	 */
	@Override
	public String toString() {
		return ("ModuleNavigationRefX{" + "previous=" + previous + ", current=" + current + ", next=" + next + '}');
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		final ModuleNavigationRefX that = (ModuleNavigationRefX) o;
		// A slot matches when both references are the same object, including both null; otherwise
		// it must be non-null and equal by context GUID.
		if (this.previous != that.previous && (this.previous == null || !this.previous.equals(that.previous))) {
			return false;
		}
		if (this.current != that.current && (this.current == null || !this.current.equals(that.current))) {
			return false;
		}
		if (this.next != that.next && (this.next == null || !this.next.equals(that.next))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + (this.previous != null ? this.previous.hashCode() : 0);
		hash = 29 * hash + (this.current != null ? this.current.hashCode() : 0);
		hash = 29 * hash + (this.next != null ? this.next.hashCode() : 0);
		return hash;
	}
}
