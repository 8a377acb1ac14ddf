package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

/**
 * Report data of type T for one identified item, as returned by the report data access service.
 * No member of it is used in this code base.
 */
public class IdentifiedData<T> implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
