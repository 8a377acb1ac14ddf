package edu.cmu.oli.question;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * {@code PooledQuestion} is a persistent entity that represents a
 * {@link Question} object when that object is in a pool.
 */
@Entity
@DiscriminatorValue("question")
public class PooledQuestion extends PoolEntry {

    /**
     * Many pooled entries may point at one Question and there is no cascade, so the Question must
     * already be persistent or be saved separately.
     */
    @ManyToOne
    @JoinColumn(name = "question_id")
    private Question question;

    /**
     * Initializes a newly created {@code PooledQuestion} object with no data.
     * <p>
     * <strong>Warning:</strong> This constructor should not be used to
     * explicitly create a {@code PooledQuestion} object. It exists for use by
     * the persistence provider. Instead, use the
     * {@link #PooledQuestion(Question)} constructor to create a valid, usable
     * {@code PooledQuestion} object.
     * </p>
     */
    protected PooledQuestion() {

        // for use by persistence provider only
    }

    /**
     * Initializes a newly created {@code PooledQuestion} object so that it
     * represents a specified {@link Question} object.
     * 
     * @param question the public {@code Question} object this pooled question
     *        represents
     * @throws NullPointerException if {@code question} is null
     */
    public PooledQuestion(Question question) {

        if (question == null) {
            throw new NullPointerException("'question' cannot be null");
        }

        // The entry id is copied from the question's questionId only here; setQuestion does not
        // update it, so replacing the question later leaves the old entry id behind.
        setEntryId(question.getQuestionId());
        this.question = question;
    }

    /**
     * Returns the persistent {@link Question} object this
     * {@code PooledQuestion} object represents.
     * 
     * @return the {@code Question} object this pooled question represents
     */
    public Question getQuestion() {

        return question;
    }

    /**
     * Sets a new {@link Question} object to be represented by this
     * {@code PooledQuestion} object.
     * 
     * @param question the new question this pooled question represents
     * @throws NullPointerException if {@code question} is null
     */
    public void setQuestion(Question question) {

        if (question == null) {
            throw new NullPointerException("'question' cannot be null");
        }
        this.question = question;
    }

    @Override
    public Poolable getPoolable() {

        return question;
    }

    @Override
    public void accept(PoolEntryVisitor v) {

        // A null visitor is silently ignored here, whereas PooledSection.accept dereferences it
        // and throws.
        if (v != null) {
            v.visit(this);
        }
    }

    /**
     * Hash and equality delegate entirely to the wrapped Question, so two entries for the same
     * question compare equal regardless of their entry id or position. A question field left null
     * by the no-argument constructor makes both methods throw.
     */
    @Override
    public int hashCode() {

        int hash = 1;

        hash *= 7;
        hash += question.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof PooledQuestion)) {
            return false;
        }

        PooledQuestion that = (PooledQuestion) obj;

        if (!(question.equals(that.getQuestion()))) {
            return false;
        }

        return true;
    }
}
