/*
 * Stand-in for the preference service's preference values of an organization (outside code that
 * no registry serves): only held and handed on by the content model; keeps the values of an
 * organization manifest's preferences element.
 */
package edu.cmu.oli.preference.model;

import edu.cmu.oli.preference.model.manifest.PreferenceValue;

import java.io.Serializable;

public class PreferenceValues implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PreferenceValue[] values;

	public PreferenceValues(PreferenceValue[] values) {
		if (values == null) {
			throw new NullPointerException("'values' cannot be null");
		}
		this.values = values.clone();
	}
}
