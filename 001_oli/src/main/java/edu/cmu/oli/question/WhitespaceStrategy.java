/*
 * Provides three ways to clean whitespace in a string, chosen through the constant's apply method.
 * Each of the three returns null for null input.
 */
package edu.cmu.oli.question;

/**
 * An enumeration of available strategies for handling whitespace.
 */
public enum WhitespaceStrategy {
    PRESERVE {
        @Override
        public String apply(final String s) {
            if(s == null)
                return null;
            return s;
        }
    },
    TRIM {
        @Override
        public String apply(final String s) {
            if(s == null)
                return null;
            return s.trim();
        }
    },
    NORMALIZE {
        @Override
        public String apply(final String s) {
            if(s == null)
                return null;
            // For example, "  a \t b  " becomes "a b", while TRIM would give "a \t b".
            return s.trim().replaceAll("\\s+", " ");
        }
    };

    public abstract String apply(final String s);
}
