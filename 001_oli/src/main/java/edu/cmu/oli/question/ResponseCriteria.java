package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Criteria used to match candidate responses. The criteria
 * consists of the interaction that generated the response
 * and a match expression that determines whether the response
 * value is a match.
 */
@Entity
@Table(name = "response_criteria")
public class ResponseCriteria implements Serializable
{
	/**
	 * Surrogate identifier.
	 */
	@Id
	@GeneratedValue
	private Long id;
	
	/**
	 * The interaction that generated the response.
	 */
	@ManyToOne
	@JoinColumn(name = "interaction_id", nullable = false)
	private Interaction interaction;
	
	/**
	 * A match expression that determines whether a response
	 * value is considered a match.
	 */
	@Column(name = "`match`")
	private String match;
	
	/**
	 * The no-argument constructor exists for JPA; instances created through it have a null
	 * interaction until loaded, and hashCode would then fail.
	 */
	@SuppressWarnings("unused")
	protected ResponseCriteria()
	{}

	/**
	 * Constructor with parameters.
	 * @param i the interaction that generated the response
	 * @param match a match expression, which is determined by the interaction
	 * @throws PatternFormatException if the match expression is not valid
	 */
	public ResponseCriteria(Interaction i, String match) throws PatternFormatException
	{
		// The interaction is checked before validation because validateMatchPattern is called on
		// it.
		if ( i == null )
			throw new NullPointerException("'i' cannot be null");
		// Validation runs before any field is assigned, so a PatternFormatException leaves no
		// partly built criteria. The pattern itself may be null if the interaction accepts it.
		i.validateMatchPattern(match);
		this.interaction = i;
		this.match = match;
	}

	/**
	 * Returns the id of this response criteria.
	 * @return the response criteria id
	 */
	public Long getId()
	{
		return this.id;
	}

	/**
	 * Returns the interaction that produces the responses to be
	 * matched against.
	 * @return the interaction
	 */
	public Interaction getInteraction()
	{
		return this.interaction;
	}
	
	/**
	 * Returns the match pattern.
	 * @return the match pattern
	 */
	public String getMatchPattern()
	{
		return this.match;
	}
	
	@Override
	public String toString()
	{
		// Returns the raw pattern, which may be null, not a formatted one.
		return this.match;
	}

	@Override
	public int hashCode()
	{
		// The pattern may be null and then contributes 0; the interaction must be non-null, as it
		// is for constructed instances.
		final int prime = 7;
		int result = 1;
		result = prime * result + this.interaction.hashCode();
		result = prime * result + (this.match == null ? 0 : this.match.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( obj == this )
			return true;
		if ( obj == null )
			return false;
		if ( !(obj instanceof ResponseCriteria) )
			return false;
		ResponseCriteria c2 = (ResponseCriteria)obj;
		if ( !this.interaction.equals(c2.getInteraction()) )
			return false;
		// Two null patterns are equal; a null pattern never equals a non-null one.
		if ( this.match == null )
		{
			if ( c2.getMatchPattern() != null )
				return false;
		}
		else if ( !this.match.equals(c2.getMatchPattern()) )
			return false;
		return true;
	}
}
