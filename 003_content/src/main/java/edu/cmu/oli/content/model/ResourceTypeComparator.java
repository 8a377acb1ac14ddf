package edu.cmu.oli.content.model;

import java.util.Comparator;

/**
 *
 * A comparator for resource type objects.
 * 
 * <b>Note: this comparator imposes orderings that are inconsistent with 
 * equals.</b>
 * 
 */
public final class ResourceTypeComparator implements Comparator {
    
    /**
     * The single instance of this comparator.
     */
    private static final ResourceTypeComparator instance =
            new ResourceTypeComparator();
    
    /**
     * A resource type comparator.
     */
    private ResourceTypeComparator() {
        // does nothing.
    }
    
    /**
     * @return The single instance of this comparator.
     */    
    public static ResourceTypeComparator getInstance() {
        return instance;
    }
    
    /**
     * Compares the names of the two resource types given.
     * 
     * @param obj1 The first resource type.
     * @param obj2 The second resource type.
     * 
     * @return A negative value, zero, or a positive value as the first argument
     *  is less than, equal to or greater than the second object.
     * 
     * @throws NullPointerException If any of the parameters are {@code null}.
     */
    @Override
    public int compare(final Object obj1, final Object obj2) {

        // A non-ResourceType argument throws ClassCastException.
        final ResourceType rsrcType1 = (ResourceType)obj1;
        final ResourceType rsrcType2 = (ResourceType)obj2;
        
        // Orders by name only; two types with equal names compare as 0 even if otherwise
        // different, and a null name throws.
        return rsrcType1.getName().compareTo(rsrcType2.getName());
    }
}
