package edu.cmu.oli.question;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code ResponseMatcher} for ordered responses. The pattern is a comma separated list of choice
 * values and wildcards: {@code "*"} stands for any number of values (none included) and
 * {@code "?"} for exactly one, so {@code "a,*,c"} accepts every ordering that starts with a and
 * ends with c. No response (null) never matches.
 */
public class WildcardMatcher implements ResponseMatcher<List<String>> {

    private static final String ANY = "*";
    private static final String ONE = "?";

    private final String pattern;

    private final List<String> tokens = new ArrayList<String>();

    public WildcardMatcher(String pattern) {
        if (pattern == null) {
            throw new NullPointerException("'pattern' cannot be null");
        }
        this.pattern = pattern;
        // Tokens are trimmed; split drops trailing empties, so "a,b," gives a and b, while ""
        // gives one empty token.
        for (String s : pattern.split(",")) {
            tokens.add(s.trim());
        }
    }

    public static boolean isWildcardOperator(String s) {
        return ANY.equals(s) || ONE.equals(s);
    }

    @Override
    public boolean matches(List<String> response) {
        if (response == null) {
            return false;
        }
        return matches(0, response, 0);
    }

    private boolean matches(int t, List<String> response, int r) {
        // Succeeds only when pattern and response run out together.
        if (t == tokens.size()) {
            return r == response.size();
        }
        String token = tokens.get(t);
        if (ANY.equals(token)) {
            // Tries every split point, k running to size inclusive so * may match nothing: "a,*,c"
            // against [a,b,d,c] succeeds at k = 3.
            for (int k = r; k <= response.size(); k++) {
                if (matches(t + 1, response, k)) {
                    return true;
                }
            }
            return false;
        }
        // A value or ? token needs one more response value.
        if (r == response.size()) {
            return false;
        }
        // Values compare exactly and case sensitive; the response values are not trimmed as tokens
        // are.
        if (!ONE.equals(token) && !token.equals(response.get(r))) {
            return false;
        }
        return matches(t + 1, response, r + 1);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
