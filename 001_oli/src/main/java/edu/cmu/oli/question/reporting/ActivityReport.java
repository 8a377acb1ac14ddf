package edu.cmu.oli.question.reporting;

import java.io.Serializable;

/**
 * The report built for an assessment activity by {@code ReportBuilderLocal}. No member of it is
 * used in this code base.
 */
public class ActivityReport implements Serializable {

	private static final long serialVersionUID = 1L;
}
