/*
 * Describes a single error as a message plus an optional target. JAXB renders it as an error
 * element, with the target as an attribute and the message as its text. The public constants are
 * shared, ready-made conditions. All but INVALID_PASSWORD have a null target, so they are not tied
 * to any one input. The no-arg constructor and the setters let JAXB unmarshal an instance.
 */
package edu.cmu.oli.assessment2.activity.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "error")
public class ErrorCondition implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant is one shared, mutable instance. Calling a setter on it changes the value seen
	 * by every other user of that constant.
	 */
	public static final ErrorCondition NOT_AUTHENTICATED = new ErrorCondition(null, "notAuthenticated");
	public static final ErrorCondition NOT_AUTHORIZED = new ErrorCondition(null, "notAuthorized");	  
	public static final ErrorCondition ACTIVITY_NOT_AVAILABLE =  new ErrorCondition(null, "activityNotAvailable");
	public static final ErrorCondition UNSATISFIED_CONSTRAINT = new ErrorCondition(null, "unsatisfiedConstraint");
	public static final ErrorCondition BEFORE_DATE_AVAILABLE = new ErrorCondition(null, "beforeDateAvailable");
	public static final ErrorCondition AFTER_DATE_DUE = new ErrorCondition(null, "afterDateDue");
	public static final ErrorCondition PAGE_NOT_ACCESSIBLE =  new ErrorCondition(null, "pageNotAccessible");    
	public static final ErrorCondition NO_SUCH_ATTEMPT = new ErrorCondition(null, "noSuchAttempt");    
	public static final ErrorCondition NO_SUCH_PART_ATTEMPT = new ErrorCondition(null, "noSuchPartAttempt");
	public static final ErrorCondition NO_SUCH_HINT = new ErrorCondition(null, "noSuchHint");
	/**
	 * This is the only constant with a target, which is set to "password".
	 */
	public static final ErrorCondition INVALID_PASSWORD = new ErrorCondition("password", "invalidPassword");
	public static final ErrorCondition ATTEMPT_ALREADY_STARTED = new ErrorCondition(null, "attemptAlreadyStarted");
	public static final ErrorCondition ATTEMPT_NOT_FINISHED = new ErrorCondition(null, "attemptNotFinished");
	public static final ErrorCondition MAX_ATTEMPTS_EXCEEDED = new ErrorCondition(null, "maxAttemptsExceeded");
	public static final ErrorCondition POOL_EXHAUSTED = new ErrorCondition(null, "poolExhausted");
	/**
	 * Unlike the other constants, this message uses a dotted, namespaced form.
	 */
	public static final ErrorCondition INVALID_INPUT = new ErrorCondition(null, "oli.assessment2.invalid.input");

	
	
	
	private String target;
	private String message;
	
	/**
	 * JAXB needs this constructor: it creates the object empty and then fills it through the
	 * setters.
	 */
	public ErrorCondition() { 
	}
	
	public ErrorCondition(String target, String message) {
		setTarget( target );
		setMessage( message );
	}

	/**
	 * The target is written as an attribute of the error element. A null target is left out of the
	 * XML entirely.
	 */
	@XmlAttribute
	public String getTarget() {
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * The message becomes the element's text content, so an error element carries text and no
	 * child elements.
	 */
	@XmlValue
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		
		builder.append("target=").append( target ).append(",");
		builder.append("message=").append( message ).append("]");
		
		return builder.toString();
	}
}
