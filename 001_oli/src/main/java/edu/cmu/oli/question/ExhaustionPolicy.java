/*
 * Lists the three exhaustion policies REUSE, SKIP and FAIL as plain constants.
 */
package edu.cmu.oli.question;

public enum ExhaustionPolicy {
    REUSE,
    SKIP,
    FAIL
}
