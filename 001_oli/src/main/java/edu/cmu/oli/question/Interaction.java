/*
 * Abstract, persisted base for one response field of a question, typed by the value T its input
 * parses to. Subclasses supply validation and parsing for both learner input and match patterns;
 * evaluate ties them together by parsing the pattern into a matcher, URL-decoding the input,
 * parsing it to T and asking the matcher whether it matches. Subclasses are stored in joined
 * tables, and one question may not hold two interactions with the same interaction id.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Inheritance(strategy=InheritanceType.JOINED)
@Table(
	name = "interaction", 
	uniqueConstraints =
		@UniqueConstraint(columnNames = {"question_id", "interaction_id"})
)
public abstract class Interaction<T> implements Serializable {

	@Id @GeneratedValue
	private Long id;
	
	@ManyToOne
	@JoinColumn(name = "question_id", nullable = false)
	private Question question;
	
	@Column(name = "`position`")
	private Integer position;
	
	@Column(name = "interaction_id", nullable = false)
	private String interactionId;
	
	@Column(name = "display_name")
	private String displayName;
	
	// Removing an interaction also removes its response criteria; the mapping is owned by the
	// criteria side.
	@OneToMany(cascade=CascadeType.REMOVE, mappedBy="interaction")
	private Collection<ResponseCriteria> criteria;
	
	protected Interaction() {}
	
	protected Interaction(Question question) {
		this.setQuestion(question);
	}
	
	public Long getId() {
		return id;
	}
	
	public Question getQuestion() {
		return question;
	}
	
	protected void setQuestion(Question question) {
		if (question == null) throw new NullPointerException("'question' cannot be null");
		
		this.question = question;
	}
	
	public Integer getPosition() {
		return position;
	}
	
	// Package-private, so only classes in this package can set the position.
	void setPosition(Integer position) {
		this.position = position;
	}
	
	public String getInteractionId() {
		return interactionId;
	}

	protected void setInteractionId(String interactionId) {
		if (interactionId == null) throw new NullPointerException("'interactionId' cannot be null");
		
		this.interactionId = interactionId;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * @param displayName the optional displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public abstract void accept(InteractionVisitor vistor);
	public abstract void validateInputValue(String inputValue) throws InputFormatException;
	public abstract T parseInputValue(String inputValue) throws InputFormatException;
	public abstract void validateMatchPattern(String matchPattern) throws PatternFormatException;
	public abstract ResponseMatcher<? super T> parseMatchPattern(String matchPattern) throws PatternFormatException;
	
	// A null pattern is shown as the text No Response; any other pattern comes back unchanged, and
	// subclasses may override this for their own display.
	public String formatMatchPattern(String matchPattern) {
		if (matchPattern == null) return "No Response";

		return matchPattern;
	}
	
	public boolean evaluate(String matchPattern, String inputValue) throws PatternFormatException,InputFormatException {
		// The pattern is parsed before the input is touched, so a bad pattern fails with
		// PatternFormatException even when the input is also malformed.
		ResponseMatcher<? super T> matcher = this.parseMatchPattern(matchPattern);
		
		//URL-decode the input as UTF-8, keeping literal '+' characters
		try {
			if (inputValue != null && !inputValue.isEmpty()) {
				// Turning each plus into %2b first keeps it as a literal plus, since the decoder
				// would otherwise read it as a space; for example a+b%20c decodes to a+b c.
				inputValue = URLDecoder.decode(inputValue.replaceAll("\\+", "%2b"), "UTF-8");
			}
		} catch (Exception ex) {}  //on decoding errors the raw input is used
		
		return matcher.matches(this.parseInputValue(inputValue));
	}
	
	@Override
	public String toString() {
		return this.interactionId;
	}
}
