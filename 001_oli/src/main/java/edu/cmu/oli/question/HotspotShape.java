/*
 * Enumerates the hotspot shapes, each validating a comma-separated coordinate string with its own
 * count rule: exactly four numbers for RECT, exactly three for CIRCLE, and an even count of at
 * least six for POLY. Every number must parse as a non-negative int once surrounding whitespace is
 * trimmed.
 */
package edu.cmu.oli.question;

public enum HotspotShape {
    RECT {
        @Override public boolean validate(String str) {
            if (str == null) {
                return false;
            }
            // String.split drops trailing empty strings, so "1,2,3,4," still yields four items,
            // while an empty item in the middle fails the number check.
            final String[] coordsList = str.split(",");
            if (coordsList.length != 4) {
                return false;
            }
            for (String coord : coordsList) {
                if (!isPositiveInteger(coord)) {
                    return false;
                }
            }
            return true;
        }
    },
    CIRCLE {
        @Override public boolean validate(String str) {
            if (str == null) {
                return false;
            }
            final String[] coordsList = str.split(",");
            if (coordsList.length != 3) {
                return false;
            }
            for (String coord : coordsList) {
                if (!isPositiveInteger(coord)) {
                    return false;
                }
            }
            return true;
        }
    },
    POLY {
        @Override public boolean validate(String str) {
            if (str == null) {
                return false;
            }
            final String[] coordsList = str.split(",");
            // At least six numbers means at least three x,y points; an odd count would leave a
            // coordinate without its pair.
            if (coordsList.length < 6) {
                return false;
            }
            if (coordsList.length % 2 == 1) {
                return false;
            }
            for (String coord : coordsList) {
                if (!isPositiveInteger(coord)) {
                    return false;
                }
            }
            return true;
        }
    };

    public abstract boolean validate(String coords);

    /**
     * Despite the name, zero is accepted: "0" returns true and "-1" returns false. Whitespace
     * around a number is trimmed, so "10, 20" parses, and values beyond int range fail to parse
     * and return false.
     */
    protected boolean isPositiveInteger(String str) {
        try {
            int value = Integer.parseInt(str.trim());
            return value >= 0;
        }
        catch(NumberFormatException ex) {
            return false;
        }
    }
}
