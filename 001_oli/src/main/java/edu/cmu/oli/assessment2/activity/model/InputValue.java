package edu.cmu.oli.assessment2.activity.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * An input_value element: the input it answers becomes an attribute and the value is the
 * element's text.
 */
@XmlRootElement(name = "input_value")
public class InputValue implements Serializable
{
	/**
	 * A fixed serial version keeps serialized input values readable across builds when fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String input;
	private String value;

	/**
	 * No-argument constructor required for XML binding and deserialization.
	 */
	public InputValue() {
	}

	/**
	 * The input name is written as the element's input attribute, and the value below as the
	 * element's own text.
	 */
	@XmlAttribute
	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Renders as "input=value"; a null part prints as "null".
		return input + "=" + value;
	}
}
