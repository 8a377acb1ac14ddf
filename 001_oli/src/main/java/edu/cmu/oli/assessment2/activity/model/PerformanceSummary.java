/*
 * Tracks one user's running performance on one question part within one section, as a persisted
 * entity. It records the hint count, the number of wrong responses before the first correct one,
 * and the times of first, last and correct activity. observeHint and observeAttempt fold events
 * into these counters; once correct is set, attempts leave the record unchanged and hints only
 * move lastTouched. Named queries fetch summaries by section, or by section, user and part.
 * Identity for equals and hashCode is the section, user and part triple, and the version field
 * gives optimistic locking.
 */
package edu.cmu.oli.assessment2.activity.model;

import edu.cmu.oli.question.Part;
import edu.cmu.oli.question.PartAttempt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.validator.AssertTrue;
import org.hibernate.validator.Length;
import org.hibernate.validator.Min;
import org.hibernate.validator.NotNull;
import org.hibernate.validator.Valid;

@Entity
@NamedQueries({
    // The third query builds an RQPIdentifier in its select clause, from the QuestionResource
    // whose question contains the given part. That is the same type stored in partIdentifier.
    @NamedQuery(name = "PerformanceSummary.findBySection",
                query = "from PerformanceSummary p WHERE p.sectionGuid = :sectionGuid"),

    @NamedQuery(name = "PerformanceSummary.findBySectionUserPart",
                query = "from PerformanceSummary p WHERE p.sectionGuid = :sectionGuid and p.userGuid = :userGuid and p.part = :part"),

    @NamedQuery(name = "PerformanceSummary.findRQPIdentifierByPart", 
                query = "select new edu.cmu.oli.assessment2.activity.model.RQPIdentifier(qr.resourceGuid, q.questionId, p.partId) from QuestionResource qr inner join qr.question q inner join q.parts p where p = :part"),
})
public class PerformanceSummary implements Serializable 
{

    private static final long serialVersionUID = 3L;
    
    @Id
    @GeneratedValue
    private Long id;
    
    @NotNull
    @Length(max = 32)
    private String sectionGuid;
    
    @NotNull
    @Length(max = 32)
    private String userGuid;
   
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)    
    private Part part;
    
    // The public constructor does not set this field, so setPartIdentifier must be called before
    // validation. @Valid also checks its three inner fields.
    @NotNull
    @Valid
    @Embedded
    private RQPIdentifier partIdentifier;
    
    @NotNull
    @Min(value = 0, message = "hints count cannot be negative")
    private int hints = 0;
    
    @NotNull
    @Min(value = 0, message = "error count cannot be negative")
    private int errors = 0;        
    
    @NotNull
    private boolean correct = false;    
    
    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    private Date firstTouched;
    
    @NotNull
    @Temporal(TemporalType.TIMESTAMP)        
    private Date lastTouched;
    
    // Stays null until the first correct attempt. The check below requires it to be null exactly
    // when correct is false.
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCorrect;
    
    // The persistence provider increments this on each update. Merging a stale copy after another
    // update fails with an optimistic-lock error.
    @Version
    private long version; 
        
    // Exists for the persistence provider, which needs a no-arg constructor.
    protected PerformanceSummary() {
    }
    
    // Counters start at zero and correct starts false. firstTouched and lastTouched are left null,
    // yet both are @NotNull, so they must be set before the entity passes validation.
    public PerformanceSummary(String sectionGuid, String userGuid, Part part) {
        this.sectionGuid = sectionGuid;
        this.userGuid = userGuid;
        this.part = part;
    }
    
    
    public Long getId() {
        return id;
    }

    public String getSectionGuid() {
        return sectionGuid;
    }

    public String getUserGuid() {
        return userGuid;
    }
    
    public Part getPart() {
        return part;
    }
    
    public RQPIdentifier getPartIdentifier() {
        return partIdentifier;
    }
    
    public void setPartIdentifier(RQPIdentifier partIdentifier) {
    	this.partIdentifier = partIdentifier;
    }

    public int getHints() {
        return hints;
    }

    public int getErrors() {
        return errors;
    }

    // Counts the wrong answers plus the single correct one. For example, 2 errors followed by a
    // correct answer gives 3. Attempts after the part is correct are never recorded, so they never
    // add to this count.
    public int getResponses() {
        return errors + (isCorrect() ? 1 : 0);
    }

    public boolean isCorrect() {
        return correct;
    }        
    
    // True only when the part was answered correctly with no wrong attempt before it.
    public boolean isFirstResponseCorrect() {
        return isCorrect() && getErrors() == 0;
    }    
	
	public Date getFirstTouched() {
		return firstTouched;
	}

	public void setFirstTouched(Date firstTouched) {
		this.firstTouched = firstTouched;
	}

	public Date getLastTouched() {
		return lastTouched;
	}

	public void setLastTouched(Date lastTouched) {
		this.lastTouched = lastTouched;
	}
    
	public Date getDateCorrect() {
		return dateCorrect;
	}

	public void setDateCorrect(Date dateCorrect) {
		this.dateCorrect = dateCorrect;
	}

	// Hints taken after the part is correct are not counted, but lastTouched still moves to the
	// hint's time.
	public void observeHint(Date timestamp) {
         if (!isCorrect()) {
            hints++;
        }
        lastTouched = timestamp;
    }
	
    public void observeAttempt(PartAttempt partAttempt) {
        if (partAttempt == null) throw new NullPointerException("partAttempt cannot be null");
        
        // Unevaluated or unscored attempts are refused, so correctness is never decided from an
        // attempt with no outcome.
        if (!partAttempt.isEvaluated()) throw new IllegalArgumentException("partAttempt is not evaluated");
        
        // The attempt's isCorrect returns a Boolean, where null means unscored. Checking it here
        // also keeps the unboxing below from throwing.
        if (partAttempt.isCorrect() == null) throw new IllegalArgumentException("partAttempt is not scored");
        
        // Once correct is true, any later attempt is ignored, lastTouched included. For example,
        // wrong, wrong, right, wrong gives errors 2 and responses 3.
        if (!isCorrect()) {
            if (partAttempt.isCorrect()) {
                correct = true;
                // Setting dateCorrect together with correct keeps the consistency check below
                // true.
                dateCorrect = partAttempt.getDateEvaluated(); 
            }
            else {
                errors++;
            }
            lastTouched = partAttempt.getDateEvaluated();
        }
    }
      
    // A Hibernate Validator rule requiring that correct and a non-null dateCorrect always go
    // together. Calling setDateCorrect on its own can break this.
    @AssertTrue(message = "correct flag inconsistent with dateCorrect property")
    protected boolean isCorrectConsistentWithDateCorrect() {
        return (!correct && dateCorrect == null) || (correct && dateCorrect != null);
    }
   


    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("[");
        
        buffer.append("section=").append(sectionGuid).append(",");
        buffer.append("user=").append(userGuid).append(",");
        buffer.append("part=").append(part).append("]");
        return buffer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) return false;
        if (!(o instanceof PerformanceSummary)) return false;
        
        PerformanceSummary that = (PerformanceSummary) o;
        
        if (this.sectionGuid == null ? that.sectionGuid != null : !this.sectionGuid.equals(that.sectionGuid)) {
            return false;
        }                
        if (this.userGuid == null ? that.userGuid != null : !this.userGuid.equals(that.userGuid)) return false;
        // Identity is only section, user and part; counters, dates and id are ignored. Two
        // summaries for the same triple are therefore equal whatever their progress.
        if (this.part != that.part && (this.part == null || !this.part.equals(that.part))) return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        
        // Uses the same three fields as equals, so equal summaries hash alike.
        hash = 29 * hash + (this.sectionGuid != null ? this.sectionGuid.hashCode() : 0);
        hash = 29 * hash + (this.userGuid != null ? this.userGuid.hashCode() : 0);
        hash = 29 * hash + (this.part != null ? this.part.hashCode() : 0);
        
        return hash;
    }
}
