/*
 * Stand-in for the syllabus service's user activity context (outside code that no registry
 * serves): the assessment engine's EJB interfaces only name the type.
 */
package edu.cmu.oli.syllabus.model;

import java.io.Serializable;

public class UserActivityContext implements Serializable {

	private static final long serialVersionUID = 1L;
}
