package edu.cmu.oli.question;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * A question node binds a question to a position in a sequence of assessment nodes and carries
 * the number the question is shown with.
 */
@Entity
@DiscriminatorValue("question")
public class QuestionNode extends AssessmentNode {

	/**
	 * Cascade ALL means saving or deleting the node saves or deletes the wrapped question.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "question_id")
	private Question question;

	/**
	 * Set by {@link QuestionNumberVisitor}; null until the questions are numbered.
	 */
	@Column(name = "question_number")
	private Integer questionNumber;

	/**
	 * Zero-argument constructor required by JPA.
	 */
	protected QuestionNode() {
		// intentionally empty
	}

	/**
	 * Constructs a question node that contains the specified question.
	 *
	 * @param question the question to include in this assessment node
	 */
	public QuestionNode(Question question) {
		// A node must wrap a question: equals and hashCode dereference it.
		if (question == null) {
			throw new NullPointerException("'question' cannot be null");
		}

		this.question = question;
	}

	public Question getQuestion() {
		return question;
	}

	public Integer getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(int questionNumber) {
		// Takes an int, so once numbered the node cannot be put back to null through this setter.
		this.questionNumber = questionNumber;
	}

	@Override
	public Sequenceable getEntry() {
		// The sequenced entry of a question node is its question.
		return question;
	}

	@Override
	public void accept(AssessmentNodeVisitor visitor) {
		// Double dispatch: runs the visitor's overload for question nodes.
		visitor.visit(this);
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Hash and equality follow the wrapped question only; the question number and anything
		// inherited from AssessmentNode play no part.
		result = 7 * result + question.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof QuestionNode)) return false;

		final QuestionNode node = (QuestionNode) obj;

		if (!question.equals(node.getQuestion())) return false;

		return true;
	}
}
