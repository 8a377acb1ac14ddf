/*
 * Decides whether two Question object graphs hold the same content, returning false at the first
 * difference found. The public entry compares the question's own fields, then walks its
 * interactions, parts, hints, explanation and solutions through private overloads of equivalentTo,
 * and parts go on down into response conditions, outcomes, criteria, feedback and grading
 * criteria. Lists are matched by position, so the same items in another order are not equivalent.
 * Wherever one object only points at an interaction, the match is by interaction id rather than by
 * object identity, so two separately built copies of one question can still compare equal. Nothing
 * is shared between calls; each interaction comparison makes its own short-lived visitor.
 */
package edu.cmu.oli.question;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionEquivalenceCheck {

    /**
     * The same reference short-circuits to true; otherwise the ids must match first, and
     * getQuestionId is called on the first question with equals, so that question must have a
     * non-null id.
     */
    public static boolean equivalentTo(final Question question, final Question otherQuestion) {
        if (question == otherQuestion) {
            return true;
        }

        if (!question.getQuestionId().equals(otherQuestion.getQuestionId())) {
            return false;
        }

        if (!equalsCheckNull(question.getTitle(), otherQuestion.getTitle())) {
            return false;
        }

        if (!equalsCheckNull(question.getBody(), otherQuestion.getBody())) {
            return false;
        }

        // These three flags are compared with != rather than equals, so for object-typed values
        // they must be the same instance.
        if (question.getScoringMethod() != otherQuestion.getScoringMethod()) {
            return false;
        }

        if (question.isOrdered() != otherQuestion.isOrdered()) {
            return false;
        }

        if (question.isSubmitAndCompare() != otherQuestion.isSubmitAndCompare()) {
            return false;
        }

        final List<Interaction> interactions = question.getInteractions();
        final List<Interaction> otherInteractions = otherQuestion.getInteractions();
        // The size check must come before the loop: it guarantees both iterators run out together,
        // so the paired next() on the second list never goes past its end.
        if (interactions.size() != otherInteractions.size()) {
            return false;
        }
        final Iterator<Interaction> interactionsIt = interactions.iterator();
        final Iterator<Interaction> otherInteractionsIt = otherInteractions.iterator();
        while (interactionsIt.hasNext()) {
            // Pairs are checked by position, so interactions [A, B] against [B, A] return false
            // even though both hold the same items.
            if (!equivalentTo(interactionsIt.next(), otherInteractionsIt.next()))
                return false;
        }

        final List<Part> parts = question.getParts();
        final List<Part> otherParts = otherQuestion.getParts();
        if (parts.size() != otherParts.size()) {
            return false;
        }
        final Iterator<Part> partsIt = parts.iterator();
        final Iterator<Part> otherPartsIt = otherParts.iterator();
        while (partsIt.hasNext()) {
            if (!equivalentTo(partsIt.next(), otherPartsIt.next()))
                return false;
        }

        final List<Hint> hints = question.getHints();
        final List<Hint> otherHints = otherQuestion.getHints();
        if (hints.size() != otherHints.size()) {
            return false;
        }
        final Iterator<Hint> hintsIt = hints.iterator();
        final Iterator<Hint> otherHintsIt = otherHints.iterator();
        while (hintsIt.hasNext()) {
            if (!equivalentTo(hintsIt.next(), otherHintsIt.next()))
                return false;
        }

        if (!equalsCheckNull(question.getExplanation(), otherQuestion.getExplanation())) {
            return false;
        }

        final List<Solution> solutions = question.getSolutions();
        final List<Solution> otherSolutions = otherQuestion.getSolutions();
        if (solutions.size() != otherSolutions.size()) {
            return false;
        }
        final Iterator<Solution> solutionsIt = solutions.iterator();
        final Iterator<Solution> otherSolutionsIt = otherSolutions.iterator();
        while (solutionsIt.hasNext()) {
            if (!equivalentTo(solutionsIt.next(), otherSolutionsIt.next()))
                return false;
        }

        return true;
    }

    /**
     * Compares the shared interaction fields, id and display name, before the comparison that
     * depends on the concrete type; a different id returns false without the visitor ever being
     * built.
     */
    private static boolean equivalentTo(final Interaction interaction, final Interaction otherInteraction) {
        if (interaction == otherInteraction) {
            return true;
        }

        if (!interaction.getInteractionId().equals(otherInteraction.getInteractionId())) {
            return false;
        }

        if (!equalsCheckNull(interaction.getDisplayName(), otherInteraction.getDisplayName())) {
            return false;
        }

        if (!equivalentInteractions(interaction, otherInteraction)) {
            return false;
        }

        return true;
    }

    /**
     * Double dispatch. The visitor holds the first interaction and is passed to accept on the
     * second, whose concrete type picks the visit overload. That overload casts the first
     * interaction to the same type, so both must be of one concrete class or the cast throws
     * ClassCastException.
     */
    private static boolean equivalentInteractions(final Interaction currentInteraction, final Interaction otherInteraction) {
        final InteractionEquivalenceVisitor visitor = new InteractionEquivalenceVisitor(currentInteraction);
        otherInteraction.accept(visitor);
        return visitor.getEquivalent();
    }

    /**
     * Carries a single comparison result out of accept. The visitor is built fresh for each pair
     * and read once through getEquivalent.
     */
    private static class InteractionEquivalenceVisitor implements InteractionVisitor {
        private final Interaction currentInteraction;
        /**
         * Starts false, so the result stays false unless accept actually reaches one of the visit
         * methods below.
         */
        private boolean equivalent = false;

        public InteractionEquivalenceVisitor(final Interaction currentInteraction) {
            this.currentInteraction = currentInteraction;
        }

        public boolean getEquivalent() {
            return equivalent;
        }

        /**
         * The visited interaction goes in as the first argument and the held one as the second.
         * Every type-specific check is symmetric, so swapping them does not change the result.
         */
        public void visit(final ImageHotspotInteraction otherInteraction) {
            equivalent = equivalentInteractions(otherInteraction, (ImageHotspotInteraction)currentInteraction);
        }
        public void visit(final MultipleChoiceInteraction otherInteraction) {
            equivalent = equivalentInteractions(otherInteraction, (MultipleChoiceInteraction)currentInteraction);
        }
        public void visit(final NumericInteraction otherInteraction) {
            equivalent = equivalentInteractions(otherInteraction, (NumericInteraction)currentInteraction);
        }
        public void visit(final OrderingInteraction otherInteraction) {
            equivalent = equivalentInteractions(otherInteraction, (OrderingInteraction)currentInteraction);
        }
        public void visit(final TextInteraction otherInteraction) {
            equivalent = equivalentInteractions(otherInteraction, (TextInteraction)currentInteraction);
        }
    }

    /**
     * Image hotspot interactions match when they have the same image, the same multiple-select
     * setting, and equal hotspots in the same order. Each hotspot is compared with its own equals
     * method.
     */
    private static boolean equivalentInteractions(final ImageHotspotInteraction interaction, final ImageHotspotInteraction otherInteraction) {
        if (otherInteraction == interaction) {
            return true;
        }

        if (!equalsCheckNull(otherInteraction.getImage(), interaction.getImage())) {
            return false;
        }

        if (otherInteraction.getMultipleSelect() != interaction.getMultipleSelect()) {
            return false;
        }

        List<Hotspot> hotspots = otherInteraction.getHotspots();
        List<Hotspot> otherHotspots = interaction.getHotspots();
        if (hotspots.size() != otherHotspots.size()) {
            return false;
        }
        Iterator<Hotspot> hotspotsIt = hotspots.iterator();
        Iterator<Hotspot> otherHotspotsIt = otherHotspots.iterator();
        while (hotspotsIt.hasNext()) {
            // Hotspot lists of equal size are compared pair by pair; the first unequal pair
            // returns false.
            if (!hotspotsIt.next().equals(otherHotspotsIt.next()))
                return false;
        }

        return true;
    }

    /**
     * Multiple-choice interactions must agree on style, the multiple-select, label and shuffle
     * flags, and their choices in order, with choices compared by Choice.equals.
     */
    private static boolean equivalentInteractions(final MultipleChoiceInteraction interaction, final MultipleChoiceInteraction otherInteraction) {
        if (interaction == otherInteraction) {
            return true;
        }

        if (interaction.getStyle() != otherInteraction.getStyle()) {
            return false;
        }

        if (interaction.getMultipleSelect() != otherInteraction.getMultipleSelect()) {
            return false;
        }

        if (interaction.getLabelChoices() != otherInteraction.getLabelChoices()) {
            return false;
        }

        if (interaction.getShuffleChoices() != otherInteraction.getShuffleChoices()) {
            return false;
        }

        final List<Choice> choices = interaction.getChoices();
        final List<Choice> otherChoices = otherInteraction.getChoices();
        if (choices.size() != otherChoices.size()) {
            return false;
        }

        final Iterator<Choice> choicesIterator = choices.iterator();
        final Iterator<Choice> otherChoicesIterator = otherChoices.iterator();
        while (choicesIterator.hasNext()) {
            if (!choicesIterator.next().equals(otherChoicesIterator.next())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Numeric interactions are compared only on size and notation. No other numeric setting takes
     * part in this check.
     */
    private static boolean equivalentInteractions(final NumericInteraction interaction, final NumericInteraction otherInteraction) {
        if (interaction == otherInteraction) {
            return true;
        }

        if (interaction.getSize() != otherInteraction.getSize()) {
            return false;
        }

        if (interaction.getNotation() != otherInteraction.getNotation()) {
            return false;
        }

        return true;
    }

    /**
     * Ordering interactions are compared on the shuffle flag and their choice list in position
     * order.
     */
    private static boolean equivalentInteractions(final OrderingInteraction interaction, final OrderingInteraction otherInteraction) {
        if (interaction == otherInteraction) {
            return true;
        }

        if (interaction.getShuffleChoices() != otherInteraction.getShuffleChoices()) {
            return false;
        }

        final List<Choice> choices = interaction.getChoices();
        final List<Choice> otherChoices = otherInteraction.getChoices();
        if (choices.size() != otherChoices.size()) {
            return false;
        }

        final Iterator<Choice> choicesIterator = choices.iterator();
        final Iterator<Choice> otherChoicesIterator = otherChoices.iterator();
        while (choicesIterator.hasNext()) {
            if (!choicesIterator.next().equals(otherChoicesIterator.next())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Text interactions match on style, size, case sensitivity and whitespace strategy. Each is
     * compared with !=.
     */
    private static boolean equivalentInteractions(final TextInteraction interaction, final TextInteraction otherInteraction) {
        if (interaction == otherInteraction) {
            return true;
        }

        if (interaction.getStyle() != otherInteraction.getStyle()) {
            return false;
        }

        if (interaction.getSize() != otherInteraction.getSize()) {
            return false;
        }

        if (interaction.isCaseSensitive() != otherInteraction.isCaseSensitive()) {
            return false;
        }

        if (interaction.getWhitespaceStrategy() != otherInteraction.getWhitespaceStrategy()) {
            return false;
        }

        return true;
    }

    /**
     * Parts must match on id, title and the two explicit scoring values. The explicit values go
     * through equalsCheckNull, so an unset value (null) matches only another null. After that come
     * the no-response outcome, the target set, response conditions, grading criteria, hints and
     * explanation, in that order.
     */
    private static boolean equivalentTo(final Part part, final Part otherPart) {
        if (part == otherPart) {
            return true;
        }

        if (!part.getPartId().equals(otherPart.getPartId())) {
            return false;
        }

        if (!equalsCheckNull(part.getTitle(), otherPart.getTitle())) {
            return false;
        }

        if (!equalsCheckNull(part.getCorrectThresholdExplicit(), otherPart.getCorrectThresholdExplicit())) {
            return false;
        }

        if (!equalsCheckNull(part.getScoreOutOfExplicit(), otherPart.getScoreOutOfExplicit())) {
            return false;
        }

        // The no-response outcome may be absent. The Outcome overload treats two nulls as equal
        // and exactly one null as a difference.
        if (!equivalentTo(part.getNoResponseOutcome(), otherPart.getNoResponseOutcome())) {
            return false;
        }

        // Targets are compared as sets of interaction ids, so target order and object identity do
        // not matter here.
        if (!equivalentRefs(part.getExplicitTargets(), otherPart.getExplicitTargets())) {
            return false;
        }

        List<ResponseCondition> responseConditions = part.getResponseConditions();
        List<ResponseCondition> otherResponseConditions = otherPart.getResponseConditions();
        if (responseConditions.size() != otherResponseConditions.size()) {
            return false;
        }
        Iterator<ResponseCondition> responseConditionsIt = responseConditions.iterator();
        Iterator<ResponseCondition> otherResponseConditionsIt = otherResponseConditions.iterator();
        while (responseConditionsIt.hasNext()) {
            if (!equivalentTo(responseConditionsIt.next(), otherResponseConditionsIt.next()))
                return false;
        }

        List<GradingCriteria> gradingCriteria = part.getGradingCriteria();
        List<GradingCriteria> otherGradingCriteria = otherPart.getGradingCriteria();
        if (gradingCriteria.size() != otherGradingCriteria.size()) {
            return false;
        }

        Iterator<GradingCriteria> gradingCriteriaIt = gradingCriteria.iterator();
        Iterator<GradingCriteria> otherGradingCriteriaIt = otherGradingCriteria.iterator();
        while (gradingCriteriaIt.hasNext()) {
            if (!equivalentTo(gradingCriteriaIt.next(), otherGradingCriteriaIt.next()))
                return false;
        }

        List<Hint> hints = part.getHints();
        List<Hint> otherHints = otherPart.getHints();
        if (hints.size() != otherHints.size()) {
            return false;
        }

        Iterator<Hint> hintsIt = hints.iterator();
        Iterator<Hint> otherHintsIt = otherHints.iterator();
        while (hintsIt.hasNext()) {
            if (!equivalentTo(hintsIt.next(), otherHintsIt.next()))
                return false;
        }

        if (!equalsCheckNull(part.getExplanation(), otherPart.getExplanation())) {
            return false;
        }

        return true;
    }

    /**
     * Response conditions must share a matching strategy and an equivalent outcome, then their
     * criteria are checked pairwise by position.
     */
    private static boolean equivalentTo(final ResponseCondition responseCondition, final ResponseCondition otherResponseCondition) {
        if (responseCondition == otherResponseCondition) {
            return true;
        }

        if (responseCondition.getMatchingStrategy() != otherResponseCondition.getMatchingStrategy()) {
            return false;
        }

        if (!equivalentTo(responseCondition.getOutcome(), otherResponseCondition.getOutcome())) {
            return false;
        }

        List<ResponseCriteria> criteria = responseCondition.getCriteria();
        List<ResponseCriteria> otherCriteria = otherResponseCondition.getCriteria();
        if (criteria.size() != otherCriteria.size()) {
            return false;
        }

        Iterator<ResponseCriteria> criteriaIt = criteria.iterator();
        Iterator<ResponseCriteria> otherCriteriaIt = otherCriteria.iterator();
        while (criteriaIt.hasNext()) {
            if (!equivalentTo(criteriaIt.next(), otherCriteriaIt.next()))
                return false;
        }

        return true;
    }

    /**
     * Example: both outcomes null returns true at the identity check; null against non-null
     * returns false; only when both are non-null are score, display name and feedback compared.
     */
    private static boolean equivalentTo(final Outcome outcome, final Outcome otherOutcome) {
        if (outcome == otherOutcome) {
            return true;
        }

        // These two null checks must come before the getter calls below, which would otherwise
        // throw NullPointerException on a missing outcome.
        if (outcome == null && otherOutcome != null) {
            return false;
        }

        if (outcome != null && otherOutcome == null) {
            return false;
        }

        // The score is compared with !=, so for an object-typed score the two outcomes must hold
        // the same instance.
        if (outcome.getScore() != otherOutcome.getScore()) {
            return false;
        }

        if (!equalsCheckNull(outcome.getDisplayName(), otherOutcome.getDisplayName())) {
            return false;
        }

        List<Feedback> feedback = outcome.getFeedback();
        List<Feedback> otherFeedback = otherOutcome.getFeedback();
        if (feedback.size() != otherFeedback.size()) {
            return false;
        }

        Iterator<Feedback> feedbackIt = feedback.iterator();
        Iterator<Feedback> otherFeedbackIt = otherFeedback.iterator();
        while (feedbackIt.hasNext()) {
            if (!equivalentTo(feedbackIt.next(), otherFeedbackIt.next()))
                return false;
        }

        return true;
    }

    /**
     * Criteria match on pattern and on the interaction they point to. The interaction is compared
     * by id through equivalentRefs, not by deep equivalence.
     */
    private static boolean equivalentTo(final ResponseCriteria criteria, final ResponseCriteria otherCriteria) {
        if (criteria == otherCriteria) {
            return true;
        }

        if (!equalsCheckNull(criteria.getMatchPattern(), otherCriteria.getMatchPattern())) {
            return false;
        }

        // The single-reference check calls getInteractionId on the first criteria's interaction
        // unless both are the same reference, so that interaction must not be null.
        if (!equivalentRefs(criteria.getInteraction(), otherCriteria.getInteraction())) {
            return false;
        }

        return true;
    }

    /**
     * Feedback matches on its body and on the id set of its explicit targets.
     */
    private static boolean equivalentTo(final Feedback feedback, final Feedback otherFeedback) {
        if (feedback == otherFeedback) {
            return true;
        }

        if (!equalsCheckNull(feedback.getBody(), otherFeedback.getBody())) {
            return false;
        }

        if (!equivalentRefs(feedback.getExplicitTargets(), otherFeedback.getExplicitTargets())) {
            return false;
        }

        return true;
    }

    /**
     * Hints use the same rule as feedback: equal bodies and equal target id sets.
     */
    private static boolean equivalentTo(final Hint hint, final Hint otherHint) {
        if (hint == otherHint) {
            return true;
        }

        if (!equalsCheckNull(hint.getBody(), otherHint.getBody())) {
            return false;
        }

        if (!equivalentRefs(hint.getExplicitTargets(), otherHint.getExplicitTargets())) {
            return false;
        }

        return true;
    }

    /**
     * Grading criteria match on body and outcome, and the outcome may be null on both sides.
     */
    private static boolean equivalentTo(final GradingCriteria criteria, final GradingCriteria otherCriteria) {
        if (criteria == otherCriteria) {
            return true;
        }

        if (!equalsCheckNull(criteria.getBody(), otherCriteria.getBody())) {
            return false;
        }

        if (!equivalentTo(criteria.getOutcome(), otherCriteria.getOutcome())) {
            return false;
        }

        return true;
    }

    /**
     * Solutions match on title and on their input values. The maps are keyed by Interaction
     * objects, so they are compared by translating keys to interaction ids.
     */
    private static boolean equivalentTo(final Solution solution, final Solution otherSolution) {
        if (solution == otherSolution) {
            return true;
        }

        if (!equalsCheckNull(solution.getTitle(), otherSolution.getTitle())) {
            return false;
        }

        Map<Interaction, String> inputValues = solution.getInputValues();
        Map<Interaction, String> otherInputValues = otherSolution.getInputValues();
        if (inputValues.size() != otherInputValues.size()) {
            return false;
        }
        // Example: first map {I1→"3"}, second map {J1→"3"} where I1 and J1 both have id "q1". The
        // index becomes {"q1"→"3"}, the lookup for J1 finds "3", and the result is true. A
        // second-map id missing from the index looks up null, and the equals check then fails.
        if (!inputValues.isEmpty()) {
            Map<String, String> inputValuesIds = new HashMap<String, String>();
            for (Map.Entry<Interaction, String> entry : inputValues.entrySet()) {
                // If two keys in the first map share one interaction id, the later put replaces
                // the earlier value in this index.
                inputValuesIds.put(entry.getKey().getInteractionId(), entry.getValue());
            }
            for (Map.Entry<Interaction, String> entry : otherInputValues.entrySet()) {
                String key = entry.getKey().getInteractionId();
                String value = entry.getValue();
                // The equal-size check above, together with this per-entry lookup, is what makes
                // the two maps match in both directions.
                if (!value.equals(inputValuesIds.get(key))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Two interaction references are equivalent when they are the same object or carry equal ids.
     * The first reference must be non-null unless both are the same reference.
     */
    private static boolean equivalentRefs(final Interaction ref, final Interaction otherRef) {
        if (ref == otherRef) {
            return true;
        }

        return ref.getInteractionId().equals(otherRef.getInteractionId());
    }

    /**
     * Compares two interaction sets by the ids they contain, ignoring order and identity. The raw
     * sizes must match first, and then the id sets must be equal.
     */
    private static boolean equivalentRefs(final Set<Interaction> refs, final Set<Interaction> otherRefs) {
        if (refs.size() != otherRefs.size()) {
            return false;
        }

        if (!refs.isEmpty()) {
            // Building the id sets merges interactions that share an id. Example: refs with ids
            // {a, a} and otherRefs with ids {a, b} both have size 2, but the id sets {a} and {a,
            // b} differ, so the result is false.
            Set<String> refIds = new HashSet<String>();
            for (Interaction ref : refs) {
                refIds.add(ref.getInteractionId());
            }
            Set<String> otherRefIds = new HashSet<String>();
            for (Interaction otherRef : otherRefs) {
                otherRefIds.add(otherRef.getInteractionId());
            }
            if (!refIds.equals(otherRefIds)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null-safe equals. Identity covers the case where both are null; if only o1 is null the
     * result is false; otherwise o1.equals(o2) decides, and it handles a null o2 itself.
     */
    private static boolean equalsCheckNull(final Object o1, final Object o2) {
        if (o1 == o2) {
            return true;
        }

        // This point is reached only when o1 and o2 differ, so with o1 null, o2 must be non-null
        // and the line returns false.
        if (o1 == null) {
            return (o2 == null);
        }

        return o1.equals(o2);
    }
}
