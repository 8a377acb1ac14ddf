package edu.cmu.oli.content.model;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Represents a resource in a content module. Although each resource has an
 * ID and an associated resource type, multiple resources across different
 * imported files may have the same id.
 * </p>
 * <p>
 * In other words, the same resource may be defined in different places across
 * different documents.
 * </p>
 *
 */
public final class Resource implements Serializable {

    /**
     * Changing this value makes previously serialized resources unreadable.
     */
    private static final long serialVersionUID = 6;

    private String guid;
    private String packageGuid;
    /** Resource id. */
    private final String id;
    /** Resource type. */
    private final ResourceType type;
    /** File with which this resource is associated. */
    private File file;
    /** Title of the resource (MIGHT NOT BE UNIQUE). */
    private String title;
    private String shortTitle;
    /** 0:1 Metadata associated with the resource. */
    private Metadata metadata;
    /** Other resource files associated with this resource. */
    private final Set<File> rsrcFiles;

    /**
     * Directed edges between this resource and other resources. This is a
     * Java transient field since we deserialize the resource first and then
     * populate the edges, as a means to get around the reference cycles.
     */
    private transient Set<ResourceEdge> edges;

    /**
     * Directed edges between this resource and other resources upon which this
     * resource depends. This is a Java transient field since we deserialize the
     * fields in the resource first and then populate the edges, as a means to
     * get around the reference cycles.
     */
    private transient Set<ResourceDependency> dependencies;

    private Date dateCreated;
    private Date dateUpdated;

    /**
     * Leaves guid, title, metadata and dates null; the three sets start empty.
     */
    public Resource(final String id, final ResourceType type, final File file) {
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("'type' cannot be null");
        }
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        this.id = id;
        this.type = type;
        this.file = file;
        /* by default create the sets for the resource */
        this.rsrcFiles = new HashSet<File>(8);
        this.edges = new HashSet<ResourceEdge>(8);
        this.dependencies = new HashSet<ResourceDependency>(8);
    }

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public String getPackageGuid() {
        return this.packageGuid;
    }

    public void setPackageGuid(final String packageGuid) {
        this.packageGuid = packageGuid;
    }

    /** Returns the id of the resource. */
    public String getId() {
        return this.id;
    }

    /** Returns the resource type of the resource. */
    public ResourceType getType() {
        return this.type;
    }

    /** Returns the resource type id of the resource. */
    public String getResourceTypeId() {
        return this.type.getId();
    }

    /** Returns the guid of the resource file. */
    public String getFileGuid() {
        return this.file.getGuid();
    }

    /** Returns the resource file. */
    public File getFile() {
        return this.file;
    }

    /** Returns the href of the resource file. */
    public String getHref() {
        return this.file.getHref();
    }

    /**
     * Sets the resource file associated with the resource.
     */
    public void setFile(final File file) {
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        this.file = file;
    }

    /**
     * Returns the title of the resource if present, null otherwise.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Updates the title of the resource.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    public String getShortTitle() {
       return this.shortTitle;
    }

    public void setShortTitle(final String shortTitle) {
       this.shortTitle = shortTitle;
    }

    /**
     * Returns true if this resource currently has metadata associated with
     * it, false otherwise.
     */
    public boolean hasMetadata() {
        return this.metadata != null;
    }

    /**
     * Returns the metadata associated with this resource if present,
     * null otherwise.
     */
    public Metadata getMetadata() {
        return this.metadata;
    }

    /**
     * Updates the metadata associated with this resource. If the given metadata
     * is null then there is no metadata associated with this resource.
     */
    public void setMetadata(final Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Attempts to add the given resource file to the data structure. Returns
     * true if the resource file is added (wasn't already present), false
     * otherwise.
     */
    public boolean addResourceFile(final File file) {
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        return this.rsrcFiles.add(file);
    }

    public boolean hasResourceFile(final File file) {
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        return this.rsrcFiles.contains(file);
    }

    public boolean hasResourceFile(final String href) {
        // Checks the resource's own file, not the href argument; a null href just never matches,
        // because equals is called on each file's href.
        if (this.file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        final Iterator iter = this.rsrcFiles.iterator();
        while (iter.hasNext()) {
            final File rsrcFile = (File)iter.next();
            if (rsrcFile.getHref().equals(href)) return true;
        }
        return false;
    }

    public File getResourceFile(final String href) {
        if (href == null) {
            throw new NullPointerException("'href' cannot be null");
        }
        final Iterator iter = this.rsrcFiles.iterator();
        while (iter.hasNext()) {
            final File rsrcFile = (File)iter.next();
            if (rsrcFile.getHref().equals(href)) return rsrcFile;
        }
        return null;
    }

    /**
     * Removes the resource file from the data structure. Returns true if the
     * resource file is removed, false if the file is not present in the data
     * structure.
     */
    public boolean removeResourceFile(final File file) {
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        return this.rsrcFiles.remove(file);
    }

    /**
     * Returns the number of resource files associated with this resource. The
     * number just may be zero if there are no resource files.
     */
    public int getNumResourceFiles() {
        return this.rsrcFiles.size();
    }

    public Set getResourceFiles() {
        // Read-only view backed by the live set, so later changes to this resource show through
        // it.
        return Collections.unmodifiableSet(this.rsrcFiles);
    }

    public Iterator resourceFiles() {
        // Unlike getResourceFiles, this iterator can remove files from the live set.
        return this.rsrcFiles.iterator();
    }

    /**
     * Returns true if this resource has no edges (incoming and outgoing) with
     * other resources and no resource dependencies.
     */
    public boolean isIsolated() {
        // Both sets must be empty; a resource with only dependencies still counts as connected.
        return this.edges.isEmpty() && this.dependencies.isEmpty();
    }

    public boolean addEdge(final ResourceEdge edge) {
        if (edge == null) {
            throw new NullPointerException("'edge' cannot be null");
        }
        // Rejects edges that do not touch this resource, so every stored edge has this resource at
        // one end.
        if (!edge.connects(this)) {
            throw new IllegalArgumentException("edge does not connect resource");
        }
        // Duplicate edges by the edge's own equals are ignored and give false.
        return this.edges.add(edge);
    }

    public boolean hasEdge(final ResourceEdge edge) {
        if (edge == null) {
            throw new NullPointerException("'edge' cannot be null");
        }
        return this.edges.contains(edge);
    }

    public boolean hasEdge(final String sourceHref, final String destinationHref) {
        if (sourceHref == null) {
            // The message names 'edge', but this is the source href that was null.
            throw new NullPointerException("'edge' cannot be null");
        }
        if (destinationHref == null) {
            throw new NullPointerException("'edge' cannot be null");
        }
        final Iterator iter = this.edges.iterator();
        while ( iter.hasNext() ) {
            final ResourceEdge edge = (ResourceEdge)iter.next();
            if (edge.getSource().getHref().equals(sourceHref) &&
                    edge.getDestination().getHref().equals(destinationHref)) {
                return true;
            }
        }
        return false;
    }

    public ResourceEdge getEdgeBySource(final Relationship rel,
                                        final Resource src) {
        if (rel == null) {
            throw new NullPointerException("'rel' cannot be null");
        }
        if (src == null) {
            throw new NullPointerException("'src' cannot be null");
        }
        final Iterator iter = this.edges.iterator();
        while (iter.hasNext()) {
            final ResourceEdge e = (ResourceEdge)iter.next();
            // Returns the first match only; set iteration order is unspecified, so with several
            // matches which one comes back is not fixed.
            if (e.getRelationship().equals(rel) &&
                    e.getSource().equals(src)) {
                return e;
            }
        }
        return null;
    }

    public ResourceEdge getEdgeByDestination(final Relationship rel,
                                             final String dst) {
        if (rel == null) {
            throw new NullPointerException("'rel' cannot be null");
        }
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        final Iterator iter = this.edges.iterator();
        while (iter.hasNext()) {
            final ResourceEdge e = (ResourceEdge)iter.next();
            if (e.getRelationship().equals(rel) &&
                    e.getDestination().getHref().equals(dst)) {
                return e;
            }
        }
        return null;
    }

    public ResourceEdge getEdgeByDestination(final Relationship rel,
                                             final Resource dst) {
        if (rel == null) {
            throw new NullPointerException("'rel' cannot be null");
        }
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        final Iterator iter = this.edges.iterator();
        while (iter.hasNext()) {
            final ResourceEdge e = (ResourceEdge)iter.next();
            if (e.getRelationship().equals(rel) &&
                    e.getDestination().equals(dst)) {
                return e;
            }
        }
        return null;
    }

    public boolean removeEdge(final ResourceEdge edge) {
        if (edge == null) {
            throw new NullPointerException("'edge' cannot be null");
        }
        return this.edges.remove(edge);
    }

    /**
     * Returns the number of edges (incoming and outgoing) to/from this
     * resource. The number just may be zero if there are no edges associated
     * with this resource.
     */
    public int getNumEdges() {
        return this.edges.size();
    }

    public Set<ResourceEdge> getEdges() {
        return Collections.unmodifiableSet(this.edges);
    }

    public Iterator edges() {
        return this.edges.iterator();
    }

    public boolean addDependency(final ResourceDependency rd) {
        if (rd == null) {
            throw new NullPointerException("'rd' cannot be null");
        }
        // Keeps dependencies outgoing only: this resource must be the source, and never the
        // destination too.
        if (!rd.getSource().equals(this)) {
            throw new IllegalArgumentException("dependency is not for this resource");
        }
        if (rd.getDestination().equals(this)) {
            throw new IllegalArgumentException("resource cannot depend upon itself");
        }
        // ResourceDependency equality ignores the type, so a second dependency to the same
        // destination with another type is treated as a duplicate and false is returned.
        return this.dependencies.add(rd);
    }

    public boolean hasDependency(final ResourceDependency rd) {
        if (rd == null) {
            throw new NullPointerException("'rd' cannot be null");
        }
        return this.dependencies.contains(rd);
    }

    public boolean hasDependency(final String src, final String dst) {
        if (src == null) {
            // The messages name 'rd', but these checks are for the src and dst hrefs.
            throw new NullPointerException("'rd' cannot be null");
        }
        if (dst == null) {
            throw new NullPointerException("'rd' cannot be null");
        }
        final Iterator iter = this.dependencies.iterator();
        while ( iter.hasNext() ) {
            final ResourceDependency rd = (ResourceDependency)iter.next();
            if (rd.getSource().getHref().equals(src) &&
                    rd.getDestination().getHref().equals(dst)) {
                return true;
            }
        }
        return false;
    }

    public ResourceDependency getDependencyBySource(final Resource src) {
        if (src == null) {
            throw new NullPointerException("'src' cannot be null");
        }
        final Iterator iter = this.dependencies.iterator();
        while (iter.hasNext()) {
            final ResourceDependency rd = (ResourceDependency)iter.next();
            // Since addDependency requires this resource as source, this returns any dependency
            // when src equals this resource and null otherwise.
            if (rd.getSource().equals(src)) {
                return rd;
            }
        }
        return null;
    }

    public ResourceDependency getDependencyByDestination(final Resource dst) {
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        final Iterator iter = this.dependencies.iterator();
        while (iter.hasNext()) {
            final ResourceDependency rd = (ResourceDependency)iter.next();
            if (rd.getDestination().equals(dst)) {
                return rd;
            }
        }
        return null;
    }

    public ResourceDependency getDependencyByDestination(final String dst) {
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        final Iterator iter = this.dependencies.iterator();
        while (iter.hasNext()) {
            final ResourceDependency rd = (ResourceDependency)iter.next();
            if (rd.getDestination().getHref().equals(dst)) {
                return rd;
            }
        }
        return null;
    }

    public boolean removeDependency(final ResourceDependency rd) {
        if (rd == null) {
            throw new NullPointerException("'rd' cannot be null");
        }
        return this.dependencies.remove(rd);
    }

    public int getNumDependencies() {
        return this.dependencies.size();
    }

    public Set<ResourceDependency> getDependencies() {
        return Collections.unmodifiableSet(this.dependencies);
    }

    public Iterator dependencies() {
        return this.dependencies.iterator();
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateUpdated() {
        return this.dateUpdated;
    }

    public void setDateUpdated(final Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    @Override
    public String toString() {
        return this.getId();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof Resource)) return false;
        final Resource resource = (Resource)other;
        // Identity is id plus type only; file, title and guid are ignored, so the same resource
        // defined in different files compares equal.
        if (!resource.getId().equals(this.id)) return false;
        if (!resource.getType().equals(this.type)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same id and type that equals compares; both are final, so the hash is stable
        // while the resource sits in a set.
        int hash = 17;
        hash = hash * 31 + this.id.hashCode();
        hash = hash * 31 + this.type.hashCode();
        return hash;
    }

    /**
     * Helper class for binding resource relationships and dependencies during
     * deserialization. It is registered as a callback on the resource so that
     * it is called when all objects have been deserialized, but before
     * returning control to the client.
     */
    private class ResourceInputValidation implements ObjectInputValidation {
        private final Resource rsrc;
        private final ResourceEdge edges[];
        private final ResourceDependency deps[];

        ResourceInputValidation(final Resource rsrc,
                                final ResourceEdge edges[],
                                final ResourceDependency deps[]) {
            assert rsrc != null;
            assert edges != null;
            assert deps != null;
            this.rsrc = rsrc;
            this.edges = edges;
            this.deps = deps;
        }

        @Override
        public void validateObject() throws InvalidObjectException {
            for ( int i = 0; i < this.edges.length; i++ ) {
                // Goes through addEdge and addDependency, so the same connection and
                // self-dependency checks apply to deserialized data and may throw.
                this.rsrc.addEdge(edges[i]);
            }
            for ( int i = 0; i < this.deps.length; i++ ) {
                this.rsrc.addDependency(deps[i]);
            }
        }
    }

    /**
     * Serializes the resource fields followed by its edges and dependencies,
     * so that they can be bound to the resource during deserialization.
     */
    private void writeObject(final ObjectOutputStream stream)
                                    throws IOException {
        assert stream != null;
        // Writes non-transient fields first; readObject must read in exactly this order: fields,
        // edge count, edges, dependency count, dependencies.
        stream.defaultWriteObject();
        /* serialize the transient edges with other resources */
        stream.writeInt(this.edges.size());
        for (Iterator iter = this.edges.iterator(); iter.hasNext();) {
            stream.writeObject(iter.next());
        }
        /* serialize the transient resource dependencies */
        stream.writeInt(this.dependencies.size());
        for (Iterator iter = this.dependencies.iterator(); iter.hasNext();) {
            stream.writeObject(iter.next());
        }
    }

    /**
     * Deserializes a resource such that its edges are registered for validation
     * time binding during deserialization.
     */
    private void readObject(final ObjectInputStream stream)
                                    throws IOException, ClassNotFoundException {
        assert stream != null;
        // Must mirror writeObject's order; reading counts or objects in another order corrupts the
        // stream.
        stream.defaultReadObject();
        /* deserialize the edges with other resources */
        final int numEdges = stream.readInt();
        final ResourceEdge[] edges = new ResourceEdge[numEdges];
        for (int i = 0; i < numEdges; i++) {
            edges[i] = (ResourceEdge)stream.readObject();
        }
        /* deserialize the resource dependencies */
        final int numDependencies = stream.readInt();
        final ResourceDependency[] dependencys = new ResourceDependency[numDependencies];
        for (int i = 0; i < numDependencies; i++) {
            dependencys[i] = (ResourceDependency)stream.readObject();
        }
        // Transient sets come back null after default reading, so they are rebuilt here, sized at
        // least 8 or twice the count (e.g. 10 edges gives capacity 20).
        this.edges = new HashSet<ResourceEdge>(Math.max(8, 2 * numEdges));
        this.dependencies = new HashSet<ResourceDependency>(Math.max(8, 2 * numDependencies));
        // Registers the callback only when there is something to bind; with priority 1, the stream
        // runs it after the whole object graph is read.
        if ( (numEdges > 0) || (numDependencies > 0) ) {
            stream.registerValidation(new ResourceInputValidation(this, edges,
                    dependencys), 1);
        }
    }
}
