/*
 * Value object naming a question part by three strings: a resource GUID, a question id and a part
 * id. It is embedded as columns in the entity that holds it. Equality and hash cover all three
 * fields with null-safe comparisons, so it works as a lookup key. It has no setters; values come
 * from the constructor or from persistence.
 */
package edu.cmu.oli.assessment2.activity.model;

import java.io.Serializable;

import javax.persistence.Embeddable;

import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;

@Embeddable
public class RQPIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The 32-character limit matches the one on sectionGuid and userGuid in PerformanceSummary.
	 */
	@NotNull
	@Length(max = 32)	
	private String resourceGuid;
	
	@NotNull
	@Length(max = 255)
	private String questionId;
	
	@NotNull
	@Length(max = 255)
	private String partId;
	
	/**
	 * Lets the persistence provider create the embeddable before filling its fields.
	 */
	protected RQPIdentifier() { 
	}
	
	/**
	 * A JPQL constructor expression in PerformanceSummary's named query also calls this
	 * constructor, so the parameter order and types must match that select list.
	 */
	public RQPIdentifier(String resourceGuid, String questionId, String partId) 
	{
		this.resourceGuid = resourceGuid;
		this.questionId = questionId;
		this.partId = partId;
	}
	
	public String getResourceGuid()
	{
		return resourceGuid;
	}
	
	public String getQuestionId()
	{
		return questionId;
	}
	
	public String getPartId()
	{
		return partId;
	}
	
	@Override 
	public String toString()
	{
		StringBuilder builder = new StringBuilder("[");
		builder.append("resourceGuid=").append(resourceGuid).append(",");
		builder.append("questionId=").append(questionId).append(",");
		builder.append("partId=").append(partId).append("]");
		return builder.toString();
	}
	
	@Override
	public boolean equals(Object o)
	{ 
		if (o == this) return true;
		if (o == null) return false;
		if (!(o instanceof RQPIdentifier)) return false;
		
		RQPIdentifier other = (RQPIdentifier) o;
		
		if (this.resourceGuid == null ? other.resourceGuid != null : !this.resourceGuid.equals(other.resourceGuid)) {
			return false;
		}
		if (this.questionId == null ? other.questionId != null : !this.questionId.equals(other.questionId)) {
			return false;
		}
		if (this.partId == null ? other.partId != null : !this.partId.equals(other.partId)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{ 
		int seed = 97;
		int hash = 5;
		// If all three fields are null, the hash is 5 * 97 * 97 * 97 = 4563365.
		hash = hash * seed + (this.resourceGuid != null ? this.resourceGuid.hashCode() : 0);
		hash = hash * seed + (this.questionId != null ? this.questionId.hashCode() : 0);
		hash = hash * seed + (this.partId != null ? this.partId.hashCode() : 0);
		return hash;
	}

}
