package edu.cmu.oli.question;

import java.util.Set;

/**
 * Relations between the set of values a student selected (the response) and the set named by a
 * match pattern such as {@code "<={a,b}"}. The constant names are keys of the
 * MultipleChoiceInteraction bundle, which holds their display text.
 */
public enum BinarySetOperator {

    /** The response is exactly the pattern set. */
    EQ("=") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            // Set.equals compares contents, so the two sets may be of different Set classes.
            return response.equals(pattern);
        }
    },
    /** The response is any set but the pattern set. */
    NE("!=") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            return !response.equals(pattern);
        }
    },
    /** The response is a proper subset of the pattern set. */
    SUBSET("<") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            // The response must lie inside the pattern and differ from it: {a} < {a,b} holds,
            // {a,b} < {a,b} does not.
            return pattern.containsAll(response) && !response.equals(pattern);
        }
    },
    /** The response is a subset of, or equal to, the pattern set. */
    SUBSET_EQ("<=") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            // An empty response is a subset of every pattern, so "<={a,b}" accepts selecting
            // nothing.
            return pattern.containsAll(response);
        }
    },
    /** The response is a proper superset of the pattern set. */
    SUPERSET(">") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            // Mirror of SUBSET: {a,b,c} > {a,b} holds, {a,b} > {a,b} does not.
            return response.containsAll(pattern) && !response.equals(pattern);
        }
    },
    /** The response contains every value of the pattern set. */
    SUPERSET_EQ(">=") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            return response.containsAll(pattern);
        }
    },
    /** The response shares at least one value with the pattern set. */
    INTERSECTS("&") {
        @Override
        public <T> boolean apply(Set<T> response, Set<T> pattern) {
            // Stops at the first shared value; an empty response or pattern never intersects and
            // gives false.
            for (T t : response) {
                if (pattern.contains(t)) {
                    return true;
                }
            }
            return false;
        }
    };

    private final String symbol;

    private BinarySetOperator(String symbol) {
        this.symbol = symbol;
    }

    public abstract <T> boolean apply(Set<T> response, Set<T> pattern);

    /**
     * Returns the operator written with the given symbol, or null if there is none.
     */
    public static BinarySetOperator findBySymbol(String symbol) {
        // Symbols are compared exactly, so a null symbol or one with blanks finds nothing and
        // yields null.
        for (BinarySetOperator op : values()) {
            if (op.symbol.equals(symbol)) {
                return op;
            }
        }
        return null;
    }
}
