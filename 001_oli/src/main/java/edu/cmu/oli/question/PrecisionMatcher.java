package edu.cmu.oli.question;

import java.math.BigDecimal;

/**
 * A {@code PrecisionMatcher} is a {@link ResponseMatcher} that decides whether
 * to accept a {@link BigDecimal} response based on whether the response's
 * {@code precision} value matches a value held by the matcher.
 */
public class PrecisionMatcher implements ResponseMatcher<BigDecimal> {

    /**
     * This is always at least 1 once set, because setPrecision rejects zero and negative values.
     */
    private int precision;

    /**
     * Initializes a newly created {@code PrecisionMatcher} object with a given
     * precision value.
     * 
     * @param precision the precision value for the matcher
     * @throws IllegalArgumentException if {@code precision} is less than one
     */
    public PrecisionMatcher(int precision) {

        setPrecision(precision);
    }

    /**
     * Initializes a newly created {@code PrecisionMatcher} object with the same
     * precision value as an existing {@code PrecisionMatcher} object.
     * 
     * @param other the {@code PrecisionMatcher} object whose precision value
     *        is copied
     * @throws NullPointerException if {@code other} is null
     */
    public PrecisionMatcher(PrecisionMatcher other) {

        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }

        setPrecision(other.getPrecision());
    }

    /**
     * @return The precision value.
     */
    public int getPrecision() {

        return precision;
    }

    /**
     * @param precision The new precision value.
     * @throws IllegalArgumentException if {@code precision} is less than one
     */
    public void setPrecision(int precision) {

        if (precision <= 0) {
            throw new IllegalArgumentException("'precision' must be greater "
                    + "than zero");
        }

        this.precision = precision;
    }

    @Override
    public boolean matches(BigDecimal response) {

        if (response == null) {
            return false;
        }

        // BigDecimal.precision counts significant digits of the unscaled value, so trailing zeros
        // count: 1.20 has precision 3 while 1.2 has precision 2, and 0 has precision 1.
        if (precision == response.precision()) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Equal matchers share a precision, so returning it directly keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {

        return precision;
    }

    @Override
    public boolean equals(Object that) {

        if (that == this) {
            return true;
        }

        if (that == null) {
            return false;
        }

        if (!(that instanceof PrecisionMatcher)) {
            return false;
        }

        PrecisionMatcher thatPrecisionMatcher = (PrecisionMatcher) that;

        if (precision != thatPrecisionMatcher.getPrecision()) {
            return false;
        }

        return true;
    }
}
