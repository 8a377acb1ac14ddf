package edu.cmu.oli.question;

/**
 * A {@code ResponseMatcher} that compares a response with a bound, e.g. "greater than 5". Values
 * are compared with {@code compareTo}, so 2.50 equals 2.5; no response (null) never matches.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class InequalityMatcher<T extends Comparable> implements ResponseMatcher<T> {

    private final InequalityOperator operator;

    private final T bound;

    public InequalityMatcher(InequalityOperator operator, T bound) {
        if (operator == null) {
            throw new NullPointerException("'operator' cannot be null");
        }
        // A null bound is refused so matches never passes null to compareTo.
        if (bound == null) {
            throw new NullPointerException("'bound' cannot be null");
        }
        this.operator = operator;
        this.bound = bound;
    }

    @Override
    public boolean matches(T response) {
        if (response == null) {
            return false;
        }
        // Only the sign counts: response 7 against bound 5 gives a positive result, so GT and GE
        // match, 2.50 against 2.5 gives 0.
        return operator.apply(response.compareTo(bound));
    }
}
