/*
 * JAXB root element named responses, holding a list of InputValue entries. The list stays null
 * until setInputValues is called, and toString then prints inputValues=null.
 */
package edu.cmu.oli.assessment2.activity.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "responses")
public class Responses implements Serializable 
{
	private static final long serialVersionUID = 1L;
	private List<InputValue> inputValues;
	
	/**
	 * Each list entry is written as its own input_value element directly under responses, with no
	 * wrapping list element.
	 */
	@XmlElement(name = "input_value")
	public List<InputValue> getInputValues() {
		return inputValues;
	}

	public void setInputValues(List<InputValue> inputValues) {
		this.inputValues = inputValues;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		builder.append("inputValues=").append(inputValues).append("]");
		return builder.toString();
	}
}
