package edu.cmu.oli.question;

/**
 * A {@code ResponseMatcher} that accepts a response only when both of its matchers do, e.g. a
 * value check together with a precision check.
 */
public class CompositeMatcher<T> implements ResponseMatcher<T> {

    private final ResponseMatcher<? super T> first;

    private final ResponseMatcher<? super T> second;

    public CompositeMatcher(ResponseMatcher<? super T> first, ResponseMatcher<? super T> second) {
        // Both matchers are required here, so matches never meets a null.
        if (first == null) {
            throw new NullPointerException("'first' cannot be null");
        }
        if (second == null) {
            throw new NullPointerException("'second' cannot be null");
        }
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(T response) {
        // Short-circuits: when first rejects, second is not called.
        return first.matches(response) && second.matches(response);
    }
}
