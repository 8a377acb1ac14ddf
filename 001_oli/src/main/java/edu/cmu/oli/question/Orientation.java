/*
 * Two constants naming a horizontal or vertical orientation.
 */
package edu.cmu.oli.question;

public enum Orientation {
	HORIZONTAL,
	VERTICAL
}
