package edu.cmu.oli.question;

import java.util.Set;

/**
 * A {@code ResponseMatcher} that relates a set response to the pattern set with a
 * {@link BinarySetOperator}; no response (null) never matches.
 */
public class SetMatcher<T> implements ResponseMatcher<Set<T>> {

    private final BinarySetOperator operator;

    private final Set<T> pattern;

    public SetMatcher(BinarySetOperator operator, Set<T> pattern) {
        if (operator == null) {
            throw new NullPointerException("'operator' cannot be null");
        }
        if (pattern == null) {
            throw new NullPointerException("'pattern' cannot be null");
        }
        this.operator = operator;
        // The pattern set is kept, not copied; changing it afterwards changes what matches.
        this.pattern = pattern;
    }

    @Override
    public boolean matches(Set<T> response) {
        if (response == null) {
            return false;
        }
        // The response is the left operand: SUBSET with response {a} and pattern {a,b} matches,
        // the reverse does not.
        return operator.apply(response, pattern);
    }
}
