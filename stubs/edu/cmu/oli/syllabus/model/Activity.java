/*
 * Stand-in for the syllabus service's activity (outside code that no registry serves): the
 * assessment engine's EJB interfaces only name the type.
 */
package edu.cmu.oli.syllabus.model;

import java.io.Serializable;

public class Activity implements Serializable {

	private static final long serialVersionUID = 1L;
}
