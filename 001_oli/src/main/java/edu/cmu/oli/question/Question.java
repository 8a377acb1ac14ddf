package edu.cmu.oli.question;

import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

/**
 * A {@code Question} object is an explicitly defined set of outcome variables,
 * related algebraic relationships among these variables, and their expected
 * values, along with associated business logic that uses this information to
 * determine the scoring of questions, parts, and answers and the presentation
 * of feedback, hints, and solutions.
 * 
 * The set of interactions, the outcome variables they define, and the
 * parts and their correct answers, determine the potential scoring
 * function and/or the presentation of feedback.
 * 
 * Questions may provide hints to guide the student in answering or
 * solving the question.
 */
@Entity
@Table(name = "question")
public class Question implements Poolable, Serializable {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "question_id", nullable = false)
	private String questionId;

	@Column(name = "title")
	private String title;

	@Embedded
	@AttributeOverride(name = "contentAsXML", column = @Column(name = "body"))
	private Material body;

	@Enumerated(EnumType.STRING)
	@Column(name = "scoring_method", nullable = false, length = 25)
	private ScoringMethod scoringMethod = ScoringMethod.AUTOMATIC;

	@Column(name = "ordered", nullable = false)
	private boolean ordered = false;

	/**
	 * mappedBy makes Interaction own this relation, so each added interaction must point back to
	 * this question for the link to be stored. The position index column follows list order.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "question")
	@IndexColumn(name = "position")
	private List<Interaction> interactions = new ArrayList<Interaction>();

	/**
	 * Part owns this relation through its own question reference, just as Interaction does. Its
	 * order is persisted in the position column.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "question")
	@IndexColumn(name = "position")
	private List<Part> parts = new ArrayList<Part>();

	/**
	 * Hints are linked through a join table, and the hint's list index is stored as position.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinTable(
			name = "question_hint",
			joinColumns = { @JoinColumn(name = "question_id") },
			inverseJoinColumns = { @JoinColumn(name = "hint_id") } )
	@IndexColumn(name = "position")
	private List<Hint> hints = new ArrayList<Hint>();

	@Embedded
	@AttributeOverride(
			name = "contentAsXML",
			column = @Column(name = "explanation"))
	private Material explanation;

	@Embedded
	@AttributeOverride(
			name = "contentAsXML",
			column = @Column(name = "template"))
	private Material template;

	/**
	 * This one-to-many has no join table: the non-null question_id foreign key lives on the
	 * solution row, and solutions load lazily.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "question_id", nullable = false)
	@IndexColumn(name = "position")
	private List<Solution> solutions = new ArrayList<Solution>();

	@Column(name = "submit_and_compare", nullable = false)
	private boolean submitAndCompare = false;

	/**
	 * Initializes a newly created {@code Question} object with no data.
	 * <p>
	 * <strong>Warning:</strong> This constructor should not be used to
	 * explicitly create a {@code Question} object. It exists for use by the
	 * persistence provider. Instead, use the {@link #Question(String)} or
	 * {@link #Question(String, Material)} constructor to create a valid, usable
	 * {@code Question} object.
	 * </p>
	 */
	protected Question() {

		// for use by persistence provider only
		this.body = new Material();
	}

	/**
	 * Initializes a newly created {@code Question} object with the specified
	 * {@code questionId} and an empty body.
	 * 
	 * @param questionId
	 *            the question's ID
	 */
	public Question(String questionId) {

		setQuestionId(questionId);
		this.body = new Material();
	}

	/**
	 * Initializes a newly created {@code Question} object with the specified
	 * {@code questionId} and {@code body}.
	 * 
	 * @param questionId
	 *            the question's ID
	 * @param body
	 *            the question's body
	 */
	public Question(String questionId, Material body) {

		setQuestionId(questionId);
		setBody(body);
	}

	public Long getId() {

		return id;
	}

	/**
	 * Returns the questionId of the question, which identifies the Question as
	 * defined in its packaging.
	 * 
	 * @return the questionId
	 */
	public String getQuestionId() {
		return questionId;
	}

	/**
	 * Sets a questionId value for the question.
	 * 
	 * @param questionId
	 *            the questionId to set
	 */
	private void setQuestionId(String questionId) {

		if (questionId == null) {
			throw new NullPointerException("'questionId' cannot be null");
		}
		this.questionId = questionId;
	}

	/**
	 * Returns the question's title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets a title for the question.
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the body of the question. This is the contents that do not change
	 * when responses are recorded, corrected, or transformed.
	 * 
	 * @return the body
	 */
	public Material getBody() {
		return body;
	}

	/**
	 * Sets a body for the question. This is the contents that do not change
	 * when responses are recorded, corrected, or transformed.
	 * 
	 * @param body
	 *            the body to set
	 */
	public final void setBody(Material body) {

		if (body == null) {
			throw new NullPointerException("'body' cannot be null");
		}
		this.body = body;
	}

	/**
	 * Sets a body for the question. This is the contents that do not change
	 * when responses are recorded, corrected, or transformed.
	 * 
	 * @param text
	 *            the text to set
	 */
	public void setBodyToText(String text) {

		body = Material.withText(text);
	}

	/**
	 * Returns the scoring method, {@code ScoringMethod}, described for the
	 * question.
	 * 
	 * @return the scoringMethod
	 */
	public ScoringMethod getScoringMethod() {
		return scoringMethod;
	}

	/**
	 * Sets the scoring method described for the question.
	 * 
	 * @param scoringMethod
	 *            the scoringMethod to set
	 */
	public void setScoringMethod(ScoringMethod scoringMethod) {
		this.scoringMethod = scoringMethod;
	}

	/**
	 * Returns a value representing whether the question's subparts (children of
	 * the body) must be submitted in the order they occur in the list of
	 * children.
	 * 
	 * @return the ordered
	 */
	public boolean isOrdered() {
		return ordered;
	}

	/**
	 * Sets a value representing whether the question's subparts (children of
	 * the body) must be submitted in the order they occur in the list of
	 * children.
	 * 
	 * @param ordered
	 *            the ordered to set
	 */
	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	/**
	 * Answers whether the question has any interactions.
	 * 
	 * @return {@code true} if the question has one or more interactions,
	 *         {@code false} if it has none.
	 */
	public boolean hasInteractions() {

		return !interactions.isEmpty();
	}

	/**
	 * Reports the number of interactions in the question.
	 * 
	 * @return the number of interactions
	 */
	public int getNumInteractions() {

		return interactions.size();
	}
	
	/**
	 * Returns the interaction at a specified position in the question's list of
	 * {@link Interaction} objects.
	 * 
	 * @param index
	 *            the interaction's position within the list
	 * @return the {@code Interaction} object at the specified position
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or not less than the size of the
	 *             list
	 */
	public Interaction getInteraction(int index) {

		return interactions.get(index);
	}

	/**
	 * Returns a list of all the interactions in the question.
	 * <p>
	 * If the question has no interactions, this method returns an empty list.
	 * </p>
	 * 
	 * @return the question's internal interactions list
	 */
	public List<Interaction> getInteractions() {

		return interactions;
	}

	/**
	 * Returns the interaction with a specified identifier, or null if the
	 * question has no such interaction.
	 * 
	 * @param interactionId
	 *            the local identifier of the interaction within the question,
	 *            which corresponds to the {@code interactionId} attribute as
	 *            described in the interaction's XML description
	 * @return the {@code Interaction} object with the specified identifier, or
	 *         null if no such interaction belongs to the question
	 * @throws NullPointerException
	 *             if {@code interactionId} is null
	 */
	public Interaction findInteractionByLocalId(String interactionId) {

		if (interactionId == null) {
			throw new NullPointerException("'id' cannot be null");
		}

		for (Interaction i : interactions) {
			if (interactionId.equals(i.getInteractionId())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Returns the interaction with a specified identifier, or null if the
	 * question has no such interaction.
	 * 
	 * @param id
	 *            the unique identifier of the interaction within the question
	 *            among all interactions within all questions
	 * @return the {@code Interaction} object with the specified identifier, or
	 *         null if no such interaction belongs to the question
	 * @throws NullPointerException
	 *             if {@code id} is null
	 */
	public Interaction findInteractionByUniqueId(Long id) {

		if (id == null) {
			throw new NullPointerException("'id' cannot be null");
		}

		for (Interaction i : interactions) {
			if (id.equals(i.getId())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Adds an interaction to the question. The newly added interaction is
	 * placed at the end of the list of existing interactions.
	 * <p>
	 * Each {@code Interaction} object in the question must have a string
	 * identifier that is unique within the question, otherwise the question
	 * will be in an inconsistent state. This uniqueness constraint is not
	 * enforced in this method.
	 * </p>
	 * 
	 * @param i
	 *            the interaction
	 * @throws NullPointerException
	 *             if {@code i} is null
	 */
	public void addInteraction(Interaction i) {

		if (i == null) {
			throw new NullPointerException("'i' cannot be null");
		}
		interactions.add(i);
		// Positions are zero-based and assigned from the list size after the append. For example,
		// the third interaction gets position 2. Removing entries from the list returned by
		// getInteractions does not renumber the ones that remain.
		i.setPosition(interactions.size() - 1);
	}

	/**
	 * Returns an {@link Iterator} over all the interactions in the question.
	 * 
	 * @return all interactions
	 */
	public Iterator<Interaction> interactions() {

		return getInteractions().iterator();
	}

	/**
	 * Visits all the interactions in the question according to the double
	 * dispatch protocol specified by the Visitor pattern.
	 * 
	 * @param v
	 *            the visitor
	 */
	public void visitInteractions(InteractionVisitor v) {

		for (Interaction i : interactions) {
			i.accept(v);
		}
	}

	/**
	 * Returns the score for the question if no responses have been recorded to
	 * the corrector.
	 * 
	 * @return the score for no responses
	 */
	public int getNoResponseScore() {

		// The total is the sum of each part's no-response score; a question with no parts scores
		// 0.
		int score = 0;
		for (Part p : parts) {
			score += p.getNoResponseScore();
		}
		return score;
	}

	/**
	 * Gets the question's score outOf.
	 * 
	 * @return the ScoreOutOf
	 **/
	public int getScoreOutOf() {
		// The maximum score is the sum of each part's maximum, so it is 0 when there are no parts.
		// Sums that exceed the int range wrap around.
		int score = 0;
		for (Part p : parts) {
			score += p.getScoreOutOf();
		}
		return score;
	}

	/**
	 * Answers whether the question has any parts.
	 * 
	 * @return {@code true} if the question has one or more parts, {@code false}
	 *         if it has none.
	 */
	public boolean hasParts() {

		return !parts.isEmpty();
	}

	/**
	 * Reports the number of parts in the question.
	 * 
	 * @return the number of parts
	 */
	public int getNumParts() {

		return parts.size();
	}

	/**
	 * Returns the part at a specified position in the question's list of
	 * {@link Part} objects.
	 * 
	 * @param index
	 *            the part's position within the list
	 * @return the {@code Part} object at the specified position
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or not less than the size of the
	 *             list
	 */
	public Part getPart(int index) {

		return parts.get(index);
	}

	/**
	 * Returns a list of all the parts in the question.
	 * <p>
	 * If the question has no parts, this method returns an empty list.
	 * </p>
	 * 
	 * @return the question's internal parts list
	 */
	public List<Part> getParts() {

		return parts;
	}

	/**
	 * Returns the part with a specified identifier, or null if the question has
	 * no such part.
	 * 
	 * @param partId
	 *            the local identifier of the part within the question, which
	 *            corresponds to the {@code partId} attribute as described in
	 *            the part's XML description
	 * @return the {@code Part} object with the specified identifier, or null if
	 *         no such part belongs to the question
	 * @throws NullPointerException
	 *             if {@code partId} is null
	 */
	public Part findPartByLocalId(String partId) {

		if (partId == null) {
			throw new NullPointerException("'id' cannot be null");
		}

		for (Part p : parts) {
			if (partId.equals(p.getPartId())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns the part with a specified identifier, or null if the question has
	 * no such part.
	 * 
	 * @param id
	 *            the unique identifier of the part within the question among
	 *            all parts within all questions
	 * @return the {@code Part} object with the specified identifier, or null if
	 *         no such part belongs to the question
	 * @throws NullPointerException
	 *             if {@code id} is null
	 */
	public Part findPartByUniqueId(Long id) {

		if (id == null) {
			throw new NullPointerException("'id' cannot be null");
		}

		for (Part p : parts) {
			if (id.equals(p.getId())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Adds a part to the question. The newly added part is placed at the end of
	 * the list of existing parts.
	 * <p>
	 * Each {@code Part} object in the question must have a string identifier
	 * that is unique within the question, otherwise the question will be in an
	 * inconsistent state. This uniqueness constraint is not enforced in this
	 * method.
	 * </p>
	 * 
	 * @param p
	 *            the part
	 * @throws NullPointerException
	 *             if {@code p} is null
	 */
	public void addPart(Part p) {

		if (p == null) {
			throw new NullPointerException("'p' cannot be null");
		}
		parts.add(p);
		// Parts are numbered zero-based by their append position, just as interactions are.
		p.setPosition(parts.size() - 1);
	}

	/**
	 * Returns an {@link Iterator} over all the parts in the question.
	 * 
	 * @return all parts
	 */
	public Iterator<Part> parts() {

		return getParts().iterator();
	}

	/**
	 * Returns true if this question or a subpart has any hints.
	 * 
	 * @return {@code true} if the question has one or more hints at this level,
	 *         or if any subpart has one or more hints; {@code false} if this
	 *         question and all subparts has no hints.
	 */
	public boolean getOffersHints() {

		// The question's own hints are checked first, then each part's hints; the search returns
		// on the first non-empty list.
		if (!hints.isEmpty()) {
			return true;
		}

		for (Part p : parts) {
			if (!p.getHints().isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if this question has any hints.
	 * 
	 * @return {@code true} if the question has one or more hints at this level;
	 *         {@code false} if this question has no hints.
	 */
	public boolean hasHints() {

		return !hints.isEmpty();
	}

	/**
	 * Reports the number of hints in the question.
	 * 
	 * @return the number of hints
	 */
	public int getNumHints() {

		return hints.size();
	}

	/**
	 * Returns the hint at a specified position in the question's list of
	 * {@link Hint} objects.
	 * 
	 * @param index
	 *            the hint's position within the list
	 * @return the {@code Hint} object at the specified position
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or not less than the size of the
	 *             list
	 */
	public Hint getHint(int index) {

		return hints.get(index);
	}

	/**
	 * Returns a list of hints for the question.
	 * <p>
	 * If the question has no hints, this method returns an empty list.
	 * </p>
	 * 
	 * @return the question's internal list of Hint objects
	 */
	public List<Hint> getHints() {

		// The list may be null when the persistence provider leaves the collection unset, so it is
		// recreated lazily. The other collections have no such guard.
		if (hints == null) {
			hints = new ArrayList<Hint>();
		}
		return hints;
	}

	/**
	 * Adds a hint to the question. The newly added hint is placed at the end of
	 * the list of existing hints.
	 * 
	 * @param hint
	 *            the hint to add
	 * @throws NullPointerException
	 *             if {@code hint} is null
	 */
	public void addHint(Hint hint) {

		if (hint == null) {
			throw new NullPointerException("'h' cannot be null");
		}
		// This goes through getHints so that a null list is initialized before the add. Hints get
		// no position call, unlike interactions and parts.
		getHints().add(hint);
	}

	/**
	 * Returns an {@link Iterator} over all the hints in the question.
	 * 
	 * @return all hints
	 */
	public Iterator<Hint> hints() {

		return getHints().iterator();
	}

	/**
	 * Returns the explanation of the question. The explanation provides a
	 * concise answer to the question, in addition to the detailed solution also
	 * provided with the question.
	 * 
	 * @return the explanation
	 */
	public Material getExplanation() {

		return explanation;
	}

	/**
	 * Sets an explanation for the question. The explanation provides a concise
	 * answer to the question, in addition to the detailed solution also
	 * provided with the question.
	 * 
	 * @param explanation
	 *            the explanation to set
	 */
	public void setExplanation(Material explanation) {

		this.explanation = explanation;
	}

	/**
	 * Sets an explanation for the question. The explanation provides a concise
	 * answer to the question, in addition to the detailed solution also
	 * provided with the question.
	 * 
	 * @param text
	 *            the explanation's text
	 */
	public void setExplanationToText(String text) {

		this.explanation = Material.withText(text);
	}

	/**
	 * Returns a template, which is an XML string representation of this
	 * question.
	 * 
	 * @return the template
	 */
	public Material getTemplate() {

		return template;
	}

	/**
	 * Sets a template for the question, which is an XML string representation
	 * of this question.
	 * 
	 * @param template
	 *            the template to set
	 */
	public void setTemplate(Material template) {

		this.template = template;
	}

	public boolean hasSolutions() {

		return !solutions.isEmpty();
	}

	public int getNumSolutions() {

		return solutions.size();
	}

	public Solution getSolution(int index) {

		return solutions.get(index);
	}

	public List<Solution> getSolutions() {

		return solutions;
	}

	/**
	 * Adds a solution to the question. The newly added solution is placed at
	 * the end of the list of existing solutions.
	 * <p>
	 * Each {@code Solution} object in the question must have a string
	 * identifier that is unique within the question, otherwise the question
	 * will be in an inconsistent state. This uniqueness constraint is not
	 * enforced in this method.
	 * </p>
	 * 
	 * @param s
	 *            the solution
	 * @throws NullPointerException
	 *             if {@code s} is null
	 */
	public void addSolution(Solution s) {

		if (s == null) {
			throw new NullPointerException("'s' cannot be null");
		}
		// No position is set here; list order alone decides the persisted position.
		solutions.add(s);
	}

	/**
	 * Returns an {@link Iterator} over all the solutions in the question.
	 * 
	 * @return all solutions
	 */
	public Iterator<Solution> solutions() {

		return getSolutions().iterator();
	}

	/**
	 * Answers true if subparts are submitted all at once and compared one by
	 * one, rather than being submitted one by one.
	 * 
	 * @return the submitAndCompare
	 **/
	public boolean isSubmitAndCompare() {

		return submitAndCompare;
	}

	/**
	 * Sets the submitAndCompare value for the question.
	 * 
	 * @param submitAndCompare
	 *            the submitAndCompare to set
	 */
	public void setSubmitAndCompare(boolean submitAndCompare) {

		this.submitAndCompare = submitAndCompare;
	}

	/**
	 * Visits the question according to the double dispatch protocol specified
	 * by the Visitor pattern.
	 * 
	 * @param v
	 *            the visitor
	 */
	@Override
	public void accept(SequenceableVisitor v) {

		v.visit(this);
	}

	@Override
	public String toString() {

		// This returns the questionId, which is never null for instances built through the public
		// constructors.
		return questionId;
	}
}
