package edu.cmu.oli.question;

/**
 * Base of the matchers of text responses: holds the author's pattern and the case-sensitivity
 * flag, which subclasses apply in {@code matches}.
 */
public abstract class TextResponseMatcher implements ResponseMatcher<String> {

    private final String pattern;

    /**
     * Matching is case sensitive unless turned off.
     */
    private boolean caseSensitive = true;

    /**
     * @throws  NullPointerException if {@code pattern} is {@code null}
     */
    protected TextResponseMatcher(String pattern) {
        if (pattern == null) {
            throw new NullPointerException("'pattern' cannot be null");
        }
        this.pattern = pattern;
    }

    /**
     * Copy constructor.
     * @param other the source object
     *
     * @throws  NullPointerException if {@code other} is {@code null}
     */
    protected TextResponseMatcher(TextResponseMatcher other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }
        // The copy also takes the case flag, so it matches exactly as the source does.
        this.pattern = other.getPattern();
        this.caseSensitive = other.isCaseSensitive();
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        // The flag feeds hashCode and equals, so set it before the matcher goes into a hash-based
        // collection.
        this.caseSensitive = caseSensitive;
    }

    @Override
    public String toString() {
        return pattern;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + pattern.hashCode();
        // Case sensitive hashes with 1, insensitive with 0, so the same pattern gives two distinct
        // hashes.
        hash = hash * 7 + (caseSensitive ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares against any TextResponseMatcher, so instances of two different subclasses with
        // equal pattern and flag are equal.
        if (!(obj instanceof TextResponseMatcher)) {
            return false;
        }
        TextResponseMatcher other = (TextResponseMatcher) obj;
        return pattern.equals(other.getPattern())
            && caseSensitive == other.isCaseSensitive();
    }
}
