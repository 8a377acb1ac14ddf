package edu.cmu.oli.content.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A type of resource, as configured in the content tools configuration
 * ({@code resource_type@id}, {@code @display_name} and its description). Identity for equals
 * and hashCode is the id alone.
 */
@XmlRootElement(name = "resourceType")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ResourceType
        implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The unique id of this resource type. {@code not-null}
     */
    @XmlElement(name = "id")
    private String id;

    /**
     * The name shown to users.
     */
    @XmlElement(name = "name")
    private String name;

    /**
     * The optional description.
     */
    @XmlElement(name = "description")
    private String description;

    /**
     * Default constructor.
     */
    protected ResourceType() {
        // for JAXB processor
    }

    /**
     * Creates a resource type.
     *
     * @param id The unique id of the resource type.
     * @param displayName The name shown to users.
     * @param description The description of the resource type; may be {@code null}.
     * @throws NullPointerException If {@code id} is {@code null}.
     */
    public ResourceType(final String id, final String displayName, final String description) {
        // Only this constructor checks id. The protected constructor used by JAXB can leave id
        // null, which is why equals and hashCode tolerate a null id.
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }

        this.id = id;
        // Name and description are not checked and may be null.
        this.name = displayName;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // May return null for an instance that JAXB filled without an id element.
        return id;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final ResourceType other = (ResourceType) obj;

        // Two resource types with null ids compare equal. Name and description play no part.
        if ((id == null) ? (other.id != null) : !id.equals(other.id)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null id hashes as 0, giving 7 * 31 = 217.
        hash = 31 * hash + (id != null ? id.hashCode() : 0);
        return hash;
    }

}
