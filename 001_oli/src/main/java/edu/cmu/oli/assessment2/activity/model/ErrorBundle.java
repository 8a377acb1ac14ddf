/*
 * Collects ErrorCondition entries into a list that JAXB writes as an errors root element with one
 * error child per entry. The list starts null and is created on the first addError. isEmpty and
 * iterator treat that null list as empty, so callers can loop over a fresh bundle without a check.
 * valueOf builds a bundle holding exactly one entry.
 */
package edu.cmu.oli.assessment2.activity.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "errors")
public class ErrorBundle implements Iterable<ErrorCondition>, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private List<ErrorCondition> errors;
	
	@XmlElement(name = "error")
	public List<ErrorCondition> getErrors()
	{
		return errors;
	}
	
	public void setErrors(List<ErrorCondition> errors)
	{
		this.errors = errors;
	}
	
	public void addError(String target, String message)
	{
		addError(new ErrorCondition(target, message));
	}
	
	public void addError(ErrorCondition error)
	{
		// Null is rejected so this path never adds a null entry. setErrors and valueOf make no
		// such check.
		if (error == null) throw new NullPointerException("'error' cannot be null");
		
		// The list starts with capacity 5 and grows past that as needed.
		if (errors == null) errors = newArrayList(5); 
		
		errors.add(error);
	}
	
	public boolean isEmpty()
	{
		return errors == null || errors.isEmpty();
	}
	
	@Override
	public Iterator<ErrorCondition> iterator()
	{ 
		// Gives an empty iterator instead of failing when nothing has been added yet.
		if (errors == null) return Collections.<ErrorCondition>emptyList().iterator();
		return errors.iterator();
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("["); 
		builder.append("errors=").append(errors).append("]");
		return builder.toString();
	}
	
	/**
	 * There is no null check here, so valueOf(null) yields a bundle whose list holds one null
	 * entry and is therefore not empty.
	 */
	public static ErrorBundle valueOf(ErrorCondition error)
	{
		ErrorBundle bundle = new ErrorBundle();
		List<ErrorCondition> errors = newArrayList(1);
		errors.add(error);
		bundle.setErrors(errors);		
		return bundle;
	}
	
	private static <T> ArrayList<T> newArrayList(int size)
	{ 
		return new ArrayList<T>(size);
	}
	
}
