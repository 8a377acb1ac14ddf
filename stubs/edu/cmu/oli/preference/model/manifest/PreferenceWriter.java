/*
 * Stand-in for the preference service's manifest writer (outside code that no registry serves):
 * gives back the preferences elements that PreferenceReader kept.
 */
package edu.cmu.oli.preference.model.manifest;

import edu.cmu.oli.preference.model.PreferenceSet;

import org.jdom.Element;
import org.jdom.Namespace;

public final class PreferenceWriter {

	private PreferenceWriter() {
	}

	public static Element preferenceSetToElement(PreferenceSet prefSet, Namespace ns) {
		if (prefSet == null) {
			throw new NullPointerException("'prefSet' cannot be null");
		}
		return prefSet.getElement();
	}

	/** A preferences element in the given namespace holding one child per value. */
	public static Element valuesToElement(PreferenceValue[] values, Namespace ns) {
		if (values == null) {
			throw new NullPointerException("'values' cannot be null");
		}
		Element preferencesElem = new Element("preferences", ns);
		for (PreferenceValue value : values) {
			preferencesElem.addContent(value.getElement());
		}
		return preferencesElem;
	}
}
