package edu.cmu.oli.content.model;

import java.util.Comparator;

/**
 * Compares <code>OganizationInfo</code> instances based on their title.
 */
public final class OrganizationInfoComparator implements Comparator {

    /**
     * The singleton instance of the comparator (which is reusable since it's stateless).
     */
    private static final OrganizationInfoComparator instance = new OrganizationInfoComparator();


    /**
     * New instance.
     */
    private OrganizationInfoComparator() {
        super();
    }


    /**
     * Gets the singleton instance of the comparator.
     *
     * <p>The same instance is returned each time so there is no need to cache the instance
     * for reuse.</p>
     *
     * @return The singleton instance.
     */
    public static OrganizationInfoComparator getInstance() {
        return OrganizationInfoComparator.instance;
    }

    /**
     * {@inheritDoc}
     */
    public int compare(final Object o1, final Object o2) {
        // Any non-OrganizationInfo argument throws ClassCastException.
        final OrganizationInfo oi1 = (OrganizationInfo)o1;
        final OrganizationInfo oi2 = (OrganizationInfo)o2;

        // If the objects are the same they're also equal
        if (oi1.equals(oi2)) {
            // The equality check returns 0 early, so equal objects always compare as 0.
            return 0;
        }

        // Compare by title
        int cmp = oi1.getTitle().toLowerCase().compareTo(oi2.getTitle().toLowerCase());

        if (cmp != 0) {
            return cmp;
        }

        // Compare by id
        cmp = oi1.getId().compareTo(oi2.getId());

        if (cmp != 0) {
            return cmp;
        }

        // Otherwise and just return the version compare
        return oi1.getVersion().compareTo(oi2.getVersion());
    }
}
