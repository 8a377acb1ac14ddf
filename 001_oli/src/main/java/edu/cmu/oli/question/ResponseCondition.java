package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

/**
 * Determines how a given response is scored and what feedback should
 * be attached to the response.
 */
@Entity
@Table(name = "response_condition")
public class ResponseCondition implements Serializable
{
	/**
	 * Surrogate identifier.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * How to determine a match for the set of criteria.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "strategy", nullable = false, length = 25)
	private MatchingStrategy strategy = MatchingStrategy.ALL;

	/**
	 * The list of response criteria.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "response_condition_id", nullable = false)
	@IndexColumn(name = "position")
	private List<ResponseCriteria> criteria = new ArrayList<ResponseCriteria>();

	/**
	 * The outcome for this response condition.
	 */
	@OneToOne(cascade = { CascadeType.ALL })
	@JoinColumn(name = "outcome_id", nullable = false)
	private Outcome outcome;

	/**
	 * Default constructor.
	 */
	public ResponseCondition()
	{
		// Every condition always holds an outcome, and getScore, getFeedback and getDisplayName
		// dereference it without a null check.
		this.outcome = new Outcome();
	}

	/**
	 * Creates a response condition for the given outcome.
	 * @param o the outcome
	 */
	public ResponseCondition(Outcome o)
	{
		setOutcome(o);
	}

	/**
	 * Returns the id of the response condition.
	 * @return the response condition id
	 */
	public Long getId()
	{
		return this.id;
	}

	/**
	 * Gets the matching strategy used to match responses to criteria.
	 * @return the matching strategy
	 */
	public MatchingStrategy getMatchingStrategy()
	{
		return this.strategy;
	}
	
	/**
	 * Sets the matching strategy used to match responses to criteria.
	 * @param strategy the matching strategy
	 */
	public void setMatchingStrategy(MatchingStrategy strategy)
	{
		if ( strategy == null )
			throw new NullPointerException("'strategy' cannot be null");
		this.strategy = strategy;
	}
	
	/**
	 * Determines whether any criteria exists.
	 * @return true if criteria exists, false if not
	 */
	public boolean hasCriteria()
	{
		// The eager one-to-many with an index column keeps the criteria in their stored order,
		// which determines the order of parts in the display name.
		return !this.criteria.isEmpty();
	}

	/**
	 * Returns the number of criteria.
	 * @return the number of criteria
	 */
	public int getNumCriteria()
	{
		return this.criteria.size();
	}

	/**
	 * Returns a list of criteria
	 * @return the criteria list
	 */
	public List<ResponseCriteria> getCriteria()
	{
		// Returns the live list, so changes made through it alter the persisted criteria and skip
		// the null check in addCriteria.
		return this.criteria;
	}

	/**
	 * Adds criteria to the condition.
	 * @param c the criteria to add
	 */
	public void addCriteria(ResponseCriteria c)
	{
		if ( c == null )
			throw new NullPointerException("'c' cannot be null");
		this.criteria.add(c);
	}

	/**
	 * Adds criteria from a match pattern.
	 * @param i the interaction to match a response from
	 * @param match the match pattern
	 * @throws PatternFormatException if the match pattern is invalid
	 */
	public void addCriteria(Interaction i, String match) throws PatternFormatException
	{
		if ( i == null )
			throw new NullPointerException("'i' cannot be null");
		if ( match == null )
			throw new NullPointerException("'match' cannot be null");
		// The criteria constructor validates the pattern against the interaction, so an invalid
		// pattern throws before anything is added.
		this.addCriteria(new ResponseCriteria(i, match));
	}

	/**
	 * Returns an iterator for response criteria.
	 * @return the criteria iterator
	 */
	public Iterator<ResponseCriteria> criteria()
	{
		return this.getCriteria().iterator();
	}

	/**
	 * Returns the outcome for this condition.
	 * @return the outcome
	 */
	public Outcome getOutcome()
	{
		return this.outcome;
	}

	/**
	 * Sets the outcome for this condition.
	 * @param outcome the outcome
	 */
	public void setOutcome(Outcome outcome)
	{
		if ( outcome == null )
			throw new NullPointerException("'outcome' cannot be null");
		this.outcome = outcome;
	}

	/**
	 * Returns the score for this condition.
	 * @return the score
	 */
	public Integer getScore()
	{
		return this.outcome.getScore();
	}

	/**
	 * Returns any feedback attached to this condition.
	 * @return the feedback
	 */
	public List<Feedback> getFeedback()
	{
		return this.outcome.getFeedback();
	}

	/**
	 * Returns a value suitable for use as an identifier for the response condition.
	 * @return the display name
	 */
	public String getDisplayName()
	{
		// The outcome's own display name takes precedence; a name is built from the criteria only
		// when it is null.
		if ( this.outcome.getDisplayName() == null )
		{
			// With exactly one criterion, the name is just the formatted pattern, with no strategy
			// prefix and no interaction name.
			if ( this.criteria.size() == 1 )
			{
				ResponseCriteria rc = this.criteria.get(0);
				return rc.getInteraction().formatMatchPattern(rc.getMatchPattern());
			}
			else
			{
				// Zero criteria or two or more give a name such as "ALL: a=x, b=y"; with no
				// criteria this yields only the strategy followed by ": ".
				StringBuilder b = new StringBuilder();
				b.append(this.strategy.toString()).append(": ");
				int len = this.criteria.size();
				for ( int i = 0; i < len; i++ )
				{
					if ( i > 0 )
						b.append(", ");
					ResponseCriteria rc = this.criteria.get(i);
					Interaction inter = rc.getInteraction();
					// Falls back to the interaction id when the interaction has no display name.
					if ( inter.getDisplayName() != null )
						b.append(inter.getDisplayName());
					else
						b.append(inter.getInteractionId());
					String match = inter.formatMatchPattern(rc.getMatchPattern());
					b.append("=").append(match);
				}
				return b.toString();
			}
		}
		return this.outcome.getDisplayName();
	}

	@Override
	public String toString()
	{
		// An unsaved condition has no id yet and prints as an empty string.
		return this.id == null ? "" : this.id.toString();
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Identity uses strategy and outcome only; the criteria list is excluded, so conditions
		// with the same outcome and strategy but different criteria are equal.
		final int prime = 7;
		int result = 1;
		result = prime * result + (this.strategy.hashCode());
		result = prime * result + (this.outcome.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( obj == this )
			return true;
		if ( obj == null )
			return false;
		if ( !(obj instanceof ResponseCondition) )
			return false;
		ResponseCondition c2 = (ResponseCondition)obj;
		if ( !this.strategy.equals(c2.getMatchingStrategy()) )
			return false;
		if ( !this.outcome.equals(c2.getOutcome()) )
			return false;
		return true;
	}
}
