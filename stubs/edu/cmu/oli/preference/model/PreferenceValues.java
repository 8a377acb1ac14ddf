/*
 * Stand-in for the preference service's preference values of an organization (outside code that
 * no registry serves): only held and handed on by the content model.
 */
package edu.cmu.oli.preference.model;

import java.io.Serializable;

public class PreferenceValues implements Serializable {

	private static final long serialVersionUID = 1L;
}
