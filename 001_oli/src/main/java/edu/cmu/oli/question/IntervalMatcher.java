package edu.cmu.oli.question;

/**
 * A {@code ResponseMatcher} that accepts responses within an interval. A missing (null) bound
 * leaves that side unbounded; each bound is closed unless set open. No response (null) never
 * matches.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class IntervalMatcher<T extends Comparable> implements ResponseMatcher<T> {

    private T lowerBound;
    private T upperBound;
    private boolean lowerBoundOpen = false;
    private boolean upperBoundOpen = false;

    public IntervalMatcher() {
        // unbounded on both sides
    }

    public void setLowerBound(T lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setUpperBound(T upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBoundOpen(boolean open) {
        this.lowerBoundOpen = open;
    }

    public void setUpperBoundOpen(boolean open) {
        this.upperBoundOpen = open;
    }

    @Override
    public boolean matches(T response) {
        if (response == null) {
            return false;
        }
        // Bounds are not checked against each other; a lower bound above the upper bound rejects
        // every response.
        if (lowerBound != null) {
            int c = response.compareTo(lowerBound);
            // An open bound also rejects equality: with lower bound 2, a response of 2 fails when
            // open and passes when closed.
            if (lowerBoundOpen ? c <= 0 : c < 0) {
                return false;
            }
        }
        if (upperBound != null) {
            int c = response.compareTo(upperBound);
            // Same rule as the lower bound, with the comparison reversed.
            if (upperBoundOpen ? c >= 0 : c > 0) {
                return false;
            }
        }
        return true;
    }
}
