/*
 * Orders TimeZone objects through one shared, stateless instance: first by raw UTC offset, then by
 * display name, with equal zones giving zero. Arguments that are not TimeZone fail with
 * ClassCastException at the cast.
 */
package edu.cmu.oli.common.util;

import java.util.Comparator;
import java.util.TimeZone;

public final class TimeZoneComparator implements Comparator {

	private static final TimeZoneComparator instance = new TimeZoneComparator();

	public static TimeZoneComparator getInstance() {
		return TimeZoneComparator.instance;
	}

	private TimeZoneComparator() {
		// nothing to do here.
	}

	@Override
	public int compare(final Object left, final Object right) {
		final TimeZone leftZone = (TimeZone) left;
		final TimeZone rightZone = (TimeZone) right;

		if (leftZone.equals(rightZone)) {
			return 0;
		} else {
			final int leftRawOffset = leftZone.getRawOffset();
			final int rightRawOffset = rightZone.getRawOffset();
			if (leftRawOffset != rightRawOffset) {
				// Offsets are in milliseconds, so a zone at -5 hours (-18000000) sorts before one
				// at +1 hour (3600000), giving a negative result.
				return leftRawOffset - rightRawOffset;
			} else {
				final String leftDisplayName = leftZone.getDisplayName();
				final String rightDisplayName = rightZone.getDisplayName();
				if (!leftDisplayName.equals(rightDisplayName)) {
					return leftDisplayName.compareTo(rightDisplayName);
				} else { // if all else fails, treat this as the same.
					return 0;
				}
			}
		}
	}

}
