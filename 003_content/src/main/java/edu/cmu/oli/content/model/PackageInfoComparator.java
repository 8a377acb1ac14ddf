package edu.cmu.oli.content.model;

import java.util.Comparator;

/**
 * Compares two package information records first by the title, then by the identifier,
 * and finally by the package version. This order can be over ruled by the {@linkplain
 * Object#equals(Object) equals} method which simply checks if the two package
 * information objects point to the same package version.
 * 
 *
 * @see Object#equals(Object)
 */
public final class PackageInfoComparator implements Comparator {
    private static final PackageInfoComparator instance = new PackageInfoComparator();

    /**
     * Returns an instance of this comparator.
     * 
     * @return An instance of this comparator.
     * 
     */
    public static PackageInfoComparator getInstance() {
        return instance;
    }

    /**
     * Creates a package info comparator. 
     * 
     */
    private PackageInfoComparator() {
        super();
    }

    /** 
     * {@inheritDoc}
     */
    public int compare(Object obj1, Object obj2) {
        // Arguments that are not PackageInfo throw ClassCastException; a null title, id or version
        // throws NullPointerException.
        PackageInfo pkgInfo1 = (PackageInfo)obj1;
        PackageInfo pkgInfo2 = (PackageInfo)obj2;        
        // check equality first
        if (pkgInfo1.equals(pkgInfo2)) {
            return 0;
        }
        // then sort based on title
        int result = pkgInfo1.getTitle().toLowerCase().compareTo(pkgInfo2.getTitle().toLowerCase());
        if (result != 0) {
            return result;
        }
        // then sort based on identifier
        result = pkgInfo1.getId().compareTo(pkgInfo2.getId());
        if (result != 0) {
            return result;
        }
        // then sort based on version
        return pkgInfo1.getVersion().compareTo(pkgInfo2.getVersion());
    }
}
