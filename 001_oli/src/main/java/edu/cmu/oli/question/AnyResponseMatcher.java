/*
 * Shared singleton matcher that accepts any non-null response, whatever its type.
 */
package edu.cmu.oli.question;

public final class AnyResponseMatcher implements ResponseMatcher<Object> {

    private static final AnyResponseMatcher instance = new AnyResponseMatcher();

    private AnyResponseMatcher() {}

    public static AnyResponseMatcher getInstance() {
        return instance;
    }

    @Override
    public boolean matches(Object o) {
        // Null is the only rejected input.
        return o != null;
    }
}
