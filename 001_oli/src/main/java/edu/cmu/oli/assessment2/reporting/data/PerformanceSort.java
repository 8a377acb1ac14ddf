package edu.cmu.oli.assessment2.reporting.data;

/**
 * Order of the performance rows returned by the report data access service. No constant of it is
 * used in this code base.
 */
public enum PerformanceSort {
}
