/*
 * Records, for one assessment attempt and chunk number, how many parts the chunk has and how many
 * have been answered. getProgress turns those two counts into NOT_STARTED, STARTED or FINISHED. An
 * @Version column gives optimistic locking on updates.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "chunk_progress")
public class ChunkProgress implements Serializable {
    
    @Id
    @GeneratedValue
    private Long id;
    
    /**
     * Indexed for lookups but not unique in this mapping.
     */
    @Column(name = "chunk_number", nullable = false)
    @Index(name = "chunk_number_idx")
    private int chunkNumber;
    
    /**
     * The column names differ from the field names: parts_count holds totalPartsCnt and
     * parts_progress holds partsRespondedTo.
     */
    @Column(name = "parts_count", nullable = false)
    private int totalPartsCnt;
    
    @Column(name = "parts_progress", nullable = false)
    private int partsRespondedTo;
    
    /**
     * No constructor sets this reference, yet the column is non-null, so it must be set before the
     * entity is persisted.
     */
    @ManyToOne
    @JoinColumn(name = "assessment_attempt_id", nullable = false)
    private AssessmentAttempt assessmentAttempt;
    
    /**
     * JPA increments this on each update. A concurrent update from a stale copy fails with an
     * optimistic lock exception, and the value is null before the first persist.
     */
    @Column(name = "version")
    @Version
    private Long version;

    protected ChunkProgress() {
        
    }
    
    /**
     * Both counts start at 0, and getProgress reports 0 of 0 as FINISHED.
     */
    public ChunkProgress(int chunkNumber) {
        this.chunkNumber = chunkNumber;
    }
    
    /**
     * Stores the counts as given, because the responded-to bound is checked only in
     * setPartsRespondedTo.
     */
    public ChunkProgress(int chunkNumber, int totalPartsCnt, int partsRespondedTo) {
        this.chunkNumber = chunkNumber;
        this.totalPartsCnt = totalPartsCnt;
        this.partsRespondedTo = partsRespondedTo;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getChunkNumber() {
        return chunkNumber;
    }

    public void setChunkNumber(int chunkNumber) {
        this.chunkNumber = chunkNumber;
    }

    public int getTotalPartsCnt() {
        return totalPartsCnt;
    }

    /**
     * Set the total before the responded count, because setPartsRespondedTo checks against
     * whatever total is current.
     */
    public void setTotalPartsCnt(int totalPartsCnt) {
        this.totalPartsCnt = totalPartsCnt;
    }

    public int getPartsRespondedTo() {
        return partsRespondedTo;
    }

    public void setPartsRespondedTo(int partsRespondedTo) {
        // With a total of 4, a value of 5 throws, while 4 is accepted.
        if (partsRespondedTo > totalPartsCnt) {
            throw new IllegalArgumentException("'partsRespondedTo' cannot be greater than totalPartsCnt");
        }
        this.partsRespondedTo = partsRespondedTo;
    }

    public AssessmentAttempt getAssessmentAttempt() {
        return assessmentAttempt;
    }

    public void setAssessmentAttempt(AssessmentAttempt assessmentAttempt) {
        this.assessmentAttempt = assessmentAttempt;
    }

    public ChunkProgressStatus getProgress() {
        // FINISHED is tested first, so an empty chunk (0 of 0) is finished. For example, 5 of 5 is
        // FINISHED, 2 of 5 is STARTED, and 0 of 5 is NOT_STARTED.
        if (partsRespondedTo == totalPartsCnt) {
            return ChunkProgressStatus.FINISHED;
        }
        if (partsRespondedTo > 0) {
            return ChunkProgressStatus.STARTED;
        }
        return ChunkProgressStatus.NOT_STARTED;
    }

    @Override
    public String toString() {
        return "ChunkProgress{" + "chunkNumber=" + chunkNumber + 
                ", totalPartsCnt=" + totalPartsCnt + ", partsRespondedTo=" + partsRespondedTo + '}';
    }

    @Override
    public int hashCode() {
        // The hash uses the same three counts as equals and ignores the id, attempt and version.
        int hash = 7;
        hash = 53 * hash + this.chunkNumber;
        hash = 53 * hash + this.totalPartsCnt;
        hash = 53 * hash + this.partsRespondedTo;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact-class test means a subclass instance never equals a ChunkProgress.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChunkProgress other = (ChunkProgress) obj;
        if (this.chunkNumber != other.chunkNumber) {
            return false;
        }
        if (this.totalPartsCnt != other.totalPartsCnt) {
            return false;
        }
        if (this.partsRespondedTo != other.partsRespondedTo) {
            return false;
        }
        return true;
    }
}
