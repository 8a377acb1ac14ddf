package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A collection of resource types.
 *
 */
public final class ResourceTypeResolver implements Serializable {

	/**
	 * Generated serial version id.
	 */
	private static final long serialVersionUID = 2l;

	/**
	 * The resource types in the collection.
	 */
	private final Map rsrcTypes;

	/**
	 * Constructor.
	 */
	public ResourceTypeResolver() {
		// Keys are resource type ids, values the types themselves.
		rsrcTypes = new HashMap();
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity The initial capacity of the resolver. The
	 *        capacity is the number of resource types the resolver can hold
	 *        before its backing data structure must grow.
	 */
	public ResourceTypeResolver(final int initialCapacity) {

		// Zero is accepted; only negative capacities are rejected, matching what HashMap itself
		// refuses.
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("initial capacity cannot be negative");
		}

		rsrcTypes = new HashMap(initialCapacity);
	}

	/**
	 * Copy constructor.
	 */
	public ResourceTypeResolver(final ResourceTypeResolver other) {

		// Twice the count keeps the copied types under HashMap's default load factor; an empty
		// source gives capacity 0, which HashMap allows.
		final int capacity = other.getNumResourceTypes() * 2;
		rsrcTypes = new HashMap(capacity);

		final Iterator itr = other.resourceTypes();
		while (itr.hasNext()) {
			addResourceType((ResourceType) itr.next());
		}
	}

	/**
	 * Add a resource type to this resolver.
	 *
	 * @param rsrcType The resource type to add.
	 *
	 * @throws NullPointerException If {@code rsrcType} is null.
	 */
	public void addResourceType(final ResourceType rsrcType) {

		if (rsrcType == null) {
			throw new NullPointerException("'rsrcType' cannot be null");
		}

		// A type with an id already present replaces the earlier one; a null id is stored as
		// HashMap's null key.
		rsrcTypes.put(rsrcType.getId(), rsrcType);
	}

	/**
	 * Test for the existence of particular resource type.
	 *
	 * @param rsrcTypeId The id of the resource type for which to look for.
	 * @return {@code true} if this resolver contains the resource type with
	 *		  the given id, otherwise {@code false}.
	 *
	 * @throws NullPointerException If {@code rsrcTypeId} is null.
	 */
	public boolean hasResourceType(final String rsrcTypeId) {

		if (rsrcTypeId == null) {
			throw new NullPointerException("'rsrcTypeId' cannot be null");
		}

		return rsrcTypes.containsKey(rsrcTypeId);
	}

	/**
	 * Retrieve a resource type based on its id.
	 *
	 * @param rsrcTypeId The id of the resource type to retrieve.
	 * @return The resource type with the given id, or {@code null} if no such
	 *		  resource type exists.
	 *
	 * @throws NullPointerException If {@code rsrcTypeId} is null.
	 */
	public ResourceType getResourceType(final String rsrcTypeId) {

		if (rsrcTypeId == null) {
			throw new NullPointerException("'rsrcTypeId' cannot be null");
		}

		return (ResourceType) rsrcTypes.get(rsrcTypeId);
	}

	/**
	 * @return The number of resource types in this resolver.
	 */
	public int getNumResourceTypes() {
		return rsrcTypes.size();
	}

	/**
	 * Iterate over the resource types in this resolver.
	 *
	 * @return An iterator over the resource types in this resolver.
	 */
	public Iterator resourceTypes() {
		// The iterator cannot remove entries from the backing map.
		return Collections.unmodifiableCollection(rsrcTypes.values()).iterator();
	}
}
