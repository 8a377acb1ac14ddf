/*
 * Three size levels, declared from smallest to largest so ordinal order follows size.
 */
package edu.cmu.oli.question;

public enum InputSize {
	SMALL,
	MEDIUM,
	LARGE
}
