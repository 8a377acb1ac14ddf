/*
 * Names the pool selection strategies; each constant overrides the abstract getComponentName to
 * return its own fixed component name.
 */
package edu.cmu.oli.question;

public enum SelectionStrategy {
    RANDOM {
        public String getComponentName() {
            return "randomPoolSelector";
        }
    },
    RANDOM_WITH_REPLACE {
        public String getComponentName() {
            return "randomWithReplacePoolSelector";
        }
    },
    ORDERED {
        public String getComponentName() {
            return "orderedPoolSelector";
        }
    };
    
    public abstract String getComponentName();
}
