/*
 * Stand-in for the preference service's preference set (outside code that no registry serves):
 * keeps a copy of the preferences element of a manifest, so that writing the manifest gives it
 * back.
 */
package edu.cmu.oli.preference.model;

import java.io.Serializable;

import org.jdom.Element;

public class PreferenceSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Element preferences;

	public PreferenceSet(Element preferences) {
		if (preferences == null) {
			throw new NullPointerException("'preferences' cannot be null");
		}
		this.preferences = (Element) preferences.clone();
	}

	/** Returns a detached copy of the preferences element. */
	public Element getElement() {
		return (Element) preferences.clone();
	}
}
