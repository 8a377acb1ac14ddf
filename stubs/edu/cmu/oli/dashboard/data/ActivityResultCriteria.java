/*
 * Stand-in for the dashboard's activity result criteria (outside code that no registry serves):
 * the report data access interface only names the type.
 */
package edu.cmu.oli.dashboard.data;

import java.io.Serializable;

public class ActivityResultCriteria implements Serializable {

	private static final long serialVersionUID = 1L;
}
