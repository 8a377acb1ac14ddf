/*
 * The three states that ChunkProgress.getProgress derives from its part counts.
 */
package edu.cmu.oli.question;

public enum ChunkProgressStatus {
    NOT_STARTED,
    STARTED,
    FINISHED
}
