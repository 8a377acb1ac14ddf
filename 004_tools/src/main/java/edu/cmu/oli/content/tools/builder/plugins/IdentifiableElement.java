package edu.cmu.oli.content.tools.builder.plugins;

/**
 * <code>IdentifiableElement</code> is a simple bean-like class that provides
 * an object wrapper for an identified element in a resource file. Since
 * a resource identifier and a resource element identifier are not necessarily
 * unique to an entire package, both identifiers are stored to ensure
 * uniqueness.
 *
 */
public final class IdentifiableElement
{
    //--------------------------------------------------------------------------
    // Instance variables
    //--------------------------------------------------------------------------

    public final String rsrcId;
    /**
     * Both fields are public and final; the getters return the same values.
     */
    public final String id;


    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public IdentifiableElement(String resourceId, String identifier)
    {
        // Checked only when assertions are enabled. A null value would make equals and hashCode
        // throw later.
        assert resourceId != null;
        assert identifier != null;

        this.rsrcId = resourceId;
        this.id = identifier;
    }


    //--------------------------------------------------------------------------
    // Public instance methods
    //--------------------------------------------------------------------------


    /**
     * Returns the resource identifier where this element is defined.
     *
     * @return the resource identifier
     */
    public String getResourceId()
    {
        return rsrcId;
    }

    /**
     * Returns the identifier of the element.
     *
     * @return the identifier of the element
     */
    public String getIdentifier()
    {
        return id;
    }


	//--------------------------------------------------------------------------
    // Overridden methods of superclass Object
	//--------------------------------------------------------------------------


    public boolean equals(Object obj)
    {
        // Two elements are equal only when both the resource id and the element id match, since an
        // element id alone may repeat across resources.
        if (this == obj) return true;
        else if (obj == null) return false;
        else if (!(obj instanceof IdentifiableElement)) return false;

        IdentifiableElement that = (IdentifiableElement) obj;
        if (!that.getResourceId().equals(this.rsrcId)) return false;
        else if (!that.getIdentifier().equals(this.id)) return false;
        else return true;
    }

    public int hashCode()
    {
        // Uses the same two fields as equals, so equal elements always hash alike, as hash-based
        // collections require.
        return ((17 * 31) + rsrcId.hashCode()) * 31 + id.hashCode();
    }
}
