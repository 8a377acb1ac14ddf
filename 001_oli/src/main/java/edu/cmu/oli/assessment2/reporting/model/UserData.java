package edu.cmu.oli.assessment2.reporting.model;

import java.io.Serializable;

/**
 * One user (a row) of a progress grid. No member of it is used in this code base.
 */
public class UserData implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
