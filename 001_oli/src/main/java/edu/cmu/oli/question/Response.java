package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

/**
 * Represents the user input value entered into an interaction by
 * a user during a question attempt.
 */
@Entity
@Table(name = "response")
@NamedQueries({
	// Looks up responses by attempt and interaction; these are the same two fields that equals and
	// hashCode use, so the query's key agrees with entity identity.
	@NamedQuery(
		name = "Response.findByQuestionAttemptAndInteraction",
		query = "SELECT r FROM Response r " +
			"WHERE r.questionAttempt = :questionAttempt AND " +
				"r.interaction = :interaction"
	)
})
public class Response implements Serializable
{
	/**
	 * Surrogate identifier.
	 */
	@Id
	@GeneratedValue
	private Long id;
	
	/**
	 * The question attempt.
	 */
	@ManyToOne
	@JoinColumn(name = "question_attempt_id", nullable = false)
	private QuestionAttempt questionAttempt;

	/**
	 * The interaction that generated the response.
	 */
	@ManyToOne
	@JoinColumn(name = "interaction_id", nullable = false)
	private Interaction interaction;
	
	/**
	 * The input value.
	 */
	@Lob
	@Column(name = "input_value")
	private String inputValue;
	
	/**
	 * The date and time the response was last modified.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_modified")
	private Date lastModified;
	
	/**
	 * This response is from the currently active attempt.
	 */
	@Column(name = "current", nullable = false)
	private boolean current;
	
	/**
	 * Version number used for optimistic locking.
	 */
	@Version
	@Column(name = "version")
	private Long version;
	
	// The no-argument constructor exists for JPA; it leaves questionAttempt and interaction null
	// until the entity is loaded.
	@SuppressWarnings("unused")
	protected Response()
	{}
	
	/**
	 * Creates an empty response.
	 * @param qa the question attempt the response belongs to
	 * @param i the interaction that generated the response
	 */
	public Response(QuestionAttempt qa, Interaction i)
	{
		// Both setters reject null, so a response built with either constructor always has an
		// attempt and an interaction, which hashCode and equals depend on.
		setQuestionAttempt(qa);
		setInteraction(i);
	}

	/**
	 * Creates a response with the given input.
	 * @param qa the question attempt the response belongs to
	 * @param i the interaction that generated the response
	 * @param inputValue the input from the user
	 */
	public Response(QuestionAttempt qa, Interaction i, String inputValue)
	{
		setQuestionAttempt(qa);
		setInteraction(i);
		// The input value may be null; equivalentTo treats a null argument as equal to a null
		// input value.
		setInputValue(inputValue);
	}
	
	/**
	 * Returns the id for the response.
	 * @return the response id
	 */
	public Long getId()
	{
		return this.id;
	}

	private void setId(Long id)
	{
		this.id = id;
	}
	
	/**
	 * Returns the question attempt that this response belongs to.
	 * @return the question attempt
	 */
	public QuestionAttempt getQuestionAttempt()
	{
		return this.questionAttempt;
	}

	private void setQuestionAttempt(QuestionAttempt questionAttempt)
	{
		if ( questionAttempt == null )
			throw new NullPointerException("'questionAttempt' cannot be null");
		this.questionAttempt = questionAttempt;
	}

	/**
	 * Returns the interaction that generated this response.
	 * @return the interaction
	 */
	public Interaction getInteraction()
	{
		return this.interaction;
	}
	
	private void setInteraction(Interaction interaction)
	{
		if ( interaction == null )
			throw new NullPointerException("'interaction' cannot be null");
		this.interaction = interaction;
	}

	/**
	 * Gets the user input that this response represents.
	 * @return the user input
	 */
	public String getInputValue()
	{
		return this.inputValue;
	}
	
	/**
	 * Sets the user input that this response represents.
	 * @param input the user input
	 */
	public void setInputValue(String input)
	{
		this.inputValue = input;
	}
	
	/**
	 * Compares this input value with another.
	 * @param v the other value
	 * @return true if the values are equivalent, false if not
	 */
	public boolean equivalentTo(String v)
	{
		// A null argument matches only a null stored value; otherwise String.equals decides, so a
		// stored null never matches a non-null argument.
		if ( v == null )
			return this.inputValue == null;
		return v.equals(this.inputValue);
	}
	
	/**
	 * Gets the time the response was last modified.
	 * @return the date and time
	 */
	public Date getLastModified()
	{
		return this.lastModified;
	}
	
	/**
	 * Sets the time the response was last modified.
	 * @param dt the date and time
	 */
	public void setLastModified(Date dt)
	{
		this.lastModified = dt;
	}
	
	/**
	 * Determines whether this response belongs to a currently active attempt.
	 * @return true if this response is "current", false if the attempt the response is from is inactive
	 */
	public boolean isCurrent()
	{
		return this.current;
	}
	
	/**
	 * Sets whether this response belongs to a currently active attempt.
	 * @param current true if current, false if inactive
	 */
	public void setCurrent(boolean current)
	{
		this.current = current;
	}

	// Renders as interaction=input, for example "q1=42"; a null input prints as "null".
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(this.interaction)
			.append("=")
			.append(this.inputValue);
		return b.toString();
	}
	
	// Identity rests on attempt and interaction only, not input, so changing the input value keeps
	// the hash stable inside sets. With prime 7, the result is 7*(7+attempt hash)+interaction
	// hash.
	@Override
	public int hashCode()
	{
		final int prime = 7;
		int result = 1;
		result = prime * result + this.questionAttempt.hashCode();
		result = prime * result + this.interaction.hashCode();
		return result;
	}

	// The input value, current flag and timestamps are ignored here, so two responses to the same
	// interaction within one attempt are equal whatever their inputs.
	@Override
	public boolean equals(Object obj)
	{
		if ( obj == this )
			return true;
		if ( obj == null )
			return false;
		if ( !(obj instanceof Response) )
			return false;
		Response r = (Response)obj;
		if ( !this.questionAttempt.equals(r.getQuestionAttempt()) )
			return false;
		if ( !this.interaction.equals(r.getInteraction()) )
			return false;
		return true;
	}
}
