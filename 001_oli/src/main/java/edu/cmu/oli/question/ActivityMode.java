/*
 * Enumerates four activity modes: deliver, review, drilldown and score.
 */
package edu.cmu.oli.question;

public enum ActivityMode {

    DELIVER,
    REVIEW,
    DRILLDOWN,
    SCORE,

}
