/*
 * Stand-in for the preference service's preference value (outside code that no registry serves):
 * keeps a copy of one child element of an organization's or item's preferences element.
 */
package edu.cmu.oli.preference.model.manifest;

import java.io.Serializable;

import org.jdom.Element;

public class PreferenceValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Element value;

	public PreferenceValue(Element value) {
		if (value == null) {
			throw new NullPointerException("'value' cannot be null");
		}
		this.value = (Element) value.clone();
	}

	/** Returns a detached copy of the value element. */
	public Element getElement() {
		return (Element) value.clone();
	}
}
