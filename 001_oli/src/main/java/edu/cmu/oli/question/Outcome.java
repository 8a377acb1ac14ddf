/*
 * Persists one scored result with an optional display name and an ordered feedback list, which is
 * saved along with the outcome through the cascade and kept in order by a position column. The
 * copy constructor builds a new, unsaved outcome holding the same score and a copy of each
 * feedback item. Equality and hashing look only at score and feedback, so two outcomes that differ
 * in id or display name count as equal.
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
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

@Entity
@Table(name = "outcome")
public class Outcome implements Serializable {
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * The score awarded for this outcome.
	 */
	@Column(name = "score", nullable = false)
	private int score;

	/**
	 * Display name (i.e. "Correct", "Incorrect", etc)
	 */
	@Column(name = "display_name")
	private String displayName;

	/**
	 * The feedback given for this outcome.
	 */
	@OneToMany(cascade=CascadeType.ALL)
	@JoinColumn(name = "outcome_id", nullable = false)
	@IndexColumn(name = "position")
	private List<Feedback> feedback;

	public Outcome() {
		score = 0;
		feedback = new ArrayList<Feedback>();
	}

	/**
	 * Copies score and each feedback item through Feedback's copy constructor; display name and id
	 * are not carried over, and a null source throws NullPointerException.
	 */
	public Outcome(Outcome o) {
		this();
		if (o == null) {
			throw new NullPointerException("'other' cannot be null");
		}
		setScore(o.getScore());
		for (Feedback f : o.getFeedback()) {
			addFeedback(new Feedback(f));
		}
	}

	public Long getId() {
		return id;
	}

	/**
	 * Gets the score awarded for this outcome.
	 * 
	 * @return the score awarded for the described outcome
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Sets the score awarded for this outcome.
	 * 
	 * @param score
	 *            the score to assign for this outcome
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String dName) {
		this.displayName = dName;
	}

	public boolean hasFeedback() {
		return !feedback.isEmpty();
	}

	public int getNumFeedback() {
		return feedback.size();
	}

	public List<Feedback> getFeedback() {
		return feedback;
	}

	/**
	 * No duplicate check, so the same feedback may be added more than once.
	 */
	public void addFeedback(Feedback f) {
		if (f == null) {
			throw new NullPointerException("'f' cannot be null");
		}
		feedback.add(f);
	}

	public Iterator<Feedback> feedback() {
		return getFeedback().iterator();
	}

	//
	// Object implementation
	//

	@Override
	public String toString() {
		// Returns an empty string until an id has been generated.
		return id == null ? "" : id.toString();
	}

	@Override
	public int hashCode() {
		int result = 1;
		// With score 2 and an empty feedback list, whose list hash is 1, the result is 7*(7*1+2)+1
		// = 64.
		result = 7 * result + score;
		result = 7 * result + feedback.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof Outcome)) {
			return false;
		} else {
			Outcome other = (Outcome) obj;
			if (score != other.getScore()) {
				return false;
			}
			if (!feedback.equals(other.getFeedback())) {
				return false;
			}
		}
		return true;
	}
}
