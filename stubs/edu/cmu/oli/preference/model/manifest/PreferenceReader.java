/*
 * Stand-in for the preference service's manifest reader (outside code that no registry serves):
 * turns a preferences element into a preference set or into preference values by keeping copies
 * of the elements.
 */
package edu.cmu.oli.preference.model.manifest;

import edu.cmu.oli.preference.model.PreferenceSet;

import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public final class PreferenceReader {

	private PreferenceReader() {
	}

	public static PreferenceSet elementToPreferenceSet(Element preferencesElem, Namespace ns) {
		if (preferencesElem == null) {
			throw new NullPointerException("'preferencesElem' cannot be null");
		}
		return new PreferenceSet(preferencesElem);
	}

	/** One value per child element of the preferences element. */
	public static PreferenceValue[] elementToValues(Element preferencesElem, Namespace ns) {
		if (preferencesElem == null) {
			throw new NullPointerException("'preferencesElem' cannot be null");
		}
		List<Element> children = preferencesElem.getChildren();
		PreferenceValue[] values = new PreferenceValue[children.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new PreferenceValue(children.get(i));
		}
		return values;
	}
}
