/*
 * Holds an assessment navigator's position as a forward-progress chunk number and a flag recording
 * whether the last move was 'next'. Navigation's isAccessible reads both values. It is embedded in
 * its owning entity's table and compares by value.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class NavigationState implements Serializable  {
	
    @Column(name = "forward_progress", nullable = false)
    private int forwardProgress = 0;
	
    /**
     * A new or no-argument instance starts at chunk 0 with the flag set to true.
     */
    @Column(name = "advanced_next", nullable = false)
	private boolean advancedNext = true;
	
	public NavigationState() {
		// required by JPA
	}
	
	/**
	 * Both constructors route through the setters, so the non-negative check on forward progress
	 * applies to them too.
	 */
	public NavigationState(int forwardProgress, boolean advancedNext)
	{
		setForwardProgress(forwardProgress);
		setAdvancedNext(advancedNext);
	}
	
	public NavigationState(NavigationState state) {
		if (state == null) {
			throw new NullPointerException("'state' cannot be null");
		}
		setForwardProgress(state.getForwardProgress());
		setAdvancedNext(state.getAdvancedNext());
	}
	
	public int getForwardProgress() {
		return forwardProgress;
	}
	
	public void setForwardProgress(int forwardProgress) {
		// Zero is allowed, and a negative value such as -1 throws IllegalArgumentException.
		if (forwardProgress < 0) {
			throw new IllegalArgumentException("forward progress cannot be less than zero");
		}
		this.forwardProgress = forwardProgress;
	}
			
	public boolean getAdvancedNext() {
		return advancedNext;
	}
	
	public void setAdvancedNext(boolean advancedNext) {
		this.advancedNext = advancedNext;
	}
	
	/**
	 * Formats as "[forwardProgress, advancedNext]", for example "[3, true]".
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append(getForwardProgress()).append(", ");
		b.append(getAdvancedNext()).append("]");
		return b.toString();
	}
	
	/**
	 * Combines both fields that equals compares. For (3, true) the result is 7 × (7 × 1 + 3) + 1 =
	 * 71.
	 */
	public int hashCode() {
		int result = 1;
		result = 7 * result + forwardProgress;
		result = 7 * result + (advancedNext ? 1 : 0);
		return result;
	}
	
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o == null) {
			return false;
		} else if (!(o instanceof NavigationState)) {
			return false;
		} else {
			NavigationState state = (NavigationState) o;
			if (forwardProgress != state.getForwardProgress()) {
				return false;
			} else if (advancedNext != state.getAdvancedNext()) {
				return false;
			} else {
				return true;
			}
		}
	}
	
}
