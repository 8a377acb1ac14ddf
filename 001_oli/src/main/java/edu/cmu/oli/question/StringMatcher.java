/*
 * Matches a text response by whole-string equality against its pattern, either exactly or ignoring
 * case, depending on the inherited case-sensitivity flag.
 */
package edu.cmu.oli.question;

public class StringMatcher extends TextResponseMatcher {
    //.....................................................
    // Constructors
    //.....................................................
    public StringMatcher(String pattern) {
        super(pattern);
    }

    /**
     * Copy constructor.
     * @param other the source object
     *
     * @throws  NullPointerException if {@code other} is {@code null}
     */
    public StringMatcher(StringMatcher other) {
        super(other);
    }

    //.....................................................
    // Methods
    //.....................................................
    public boolean matches(String input) {
        // A null input never matches, since both String.equals and equalsIgnoreCase return false
        // for null. For example, pattern Paris matches paris only when the matcher is
        // case-insensitive.
        if (isCaseSensitive()) {
            return getPattern().equals(input);
        }
        return getPattern().equalsIgnoreCase(input);
    }

    //.......................................................
    // Object interface
    //.......................................................

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + super.hashCode();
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

        // The instanceof check means an object of another TextResponseMatcher subclass is never
        // equal, even with the same pattern and flag.
        if (!(obj instanceof StringMatcher)) {
            return false;
        }

        if (!super.equals((StringMatcher) obj)) {
            return false;
        }

        return true;
    }
}
