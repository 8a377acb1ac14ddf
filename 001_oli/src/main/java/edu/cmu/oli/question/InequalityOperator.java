package edu.cmu.oli.question;

/**
 * Comparisons a numeric match pattern can start with, e.g. {@code ">= 5"}. Symbols hold no
 * digits, signs or points, so the pattern's number starts at the first such character.
 */
public enum InequalityOperator {

    EQ("=") {
        @Override
        public boolean apply(int comparison) {
            return comparison == 0;
        }
    },
    NE("!=") {
        @Override
        public boolean apply(int comparison) {
            // Holds for any nonzero result, whether the response is above or below the bound.
            return comparison != 0;
        }
    },
    LT("<") {
        @Override
        public boolean apply(int comparison) {
            // Tests the sign only, since compareTo promises a sign, not a magnitude.
            return comparison < 0;
        }
    },
    LE("<=") {
        @Override
        public boolean apply(int comparison) {
            return comparison <= 0;
        }
    },
    GT(">") {
        @Override
        public boolean apply(int comparison) {
            return comparison > 0;
        }
    },
    GE(">=") {
        @Override
        public boolean apply(int comparison) {
            return comparison >= 0;
        }
    };

    /**
     * Symbols are made only of =, !, < and >.
     */
    private final String symbol;

    private InequalityOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @param comparison the response compared to the bound ({@code compareTo} result)
     * @return whether the response stands in this relation to the bound
     */
    public abstract boolean apply(int comparison);

    /**
     * Returns the operator written with the given symbol, or null if there is none.
     */
    public static InequalityOperator findBySymbol(String symbol) {
        // Symbols must match exactly; "=<" or "=>" find nothing and yield null.
        for (InequalityOperator op : values()) {
            if (op.symbol.equals(symbol)) {
                return op;
            }
        }
        return null;
    }
}
