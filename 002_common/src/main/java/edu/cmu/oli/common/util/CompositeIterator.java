/*
 * Joins two iterators into one, returning all elements of the first and then those of the second,
 * and sends remove to whichever one produced the latest element.
 */
package edu.cmu.oli.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CompositeIterator implements Iterator {

	private final Iterator first;
	private final Iterator second;
	/**
	 * Holds the iterator that produced the latest element; it stays null until next succeeds once,
	 * and remove checks for that.
	 */
	private Iterator last;

	public CompositeIterator(final Iterator first, final Iterator second) {
		if (first == null) {
			throw new NullPointerException("'first' cannot be null"); //$NON-NLS-1$
		}
		if (second == null) {
			throw new NullPointerException("'second' cannot be null"); //$NON-NLS-1$
		}

		this.first = first;
		this.second = second;
	}

	@Override
	public boolean hasNext() {
		return this.first.hasNext() || this.second.hasNext();
	}

	@Override
	public Object next() {
		// The first iterator is tested on every call, so the second is only reached once the first
		// reports no more elements.
		if (this.first.hasNext()) {
			this.last = this.first;
			return this.first.next();
		} else if (this.second.hasNext()) {
			this.last = this.second;
			return this.second.next();
		} else {
			throw new NoSuchElementException("iteration has no more elements"); //$NON-NLS-1$
		}
	}

	@Override
	public void remove() {
		if (this.last == null) {
			throw new IllegalStateException("next method has not yet been called"); //$NON-NLS-1$
		}
		this.last.remove();
	}

}
