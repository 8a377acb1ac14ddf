/*
 * Matches a response when a fixed, non-null pattern equals it. A null response therefore yields
 * false under the equals contract. Two matchers are equal when their patterns are equal.
 */
package edu.cmu.oli.question;

/**
 * A {@code ResponseMatcher} which tests equality of two {@code Object} instances, given by
 * an assessor pattern and a learner response.
 */
public class EqualityMatcher<T> implements ResponseMatcher<T> {
    
    private T pattern;
    
    public EqualityMatcher(T pattern) {
        setPattern(pattern);
    }
    
    public T getPattern() {
        return pattern;
    }
    
    private void setPattern(T pattern) {
        if (pattern == null) {
            throw new NullPointerException("'pattern' cannot be null");
        }
        this.pattern = pattern;
    }

    /**
     * Relies entirely on T's equals. For Strings, pattern "B" matches "B" but not "b".
     */
    @Override
    public boolean matches(T response) {
        @SuppressWarnings("unchecked")
        T t = pattern;
        return t.equals(response);
    }
    
    @Override
    public int hashCode() {
        return pattern.hashCode();
    }
    
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean equals(Object all) {
        if (all == this) {
            return true;
        }
        else if (all == null) {
            return false;
        }
        else if (!(all instanceof EqualityMatcher)) {
            return false;
        }
        EqualityMatcher other = (EqualityMatcher) all;
        return pattern.equals(other.pattern);
    }
}
