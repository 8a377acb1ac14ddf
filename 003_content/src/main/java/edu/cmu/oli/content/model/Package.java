package edu.cmu.oli.content.model;

import edu.cmu.oli.content.model.manifest.PackageRef;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.preference.model.PreferenceSet;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A container of {@link Resource}s and other information like descriptive metadata
 *
 */
public final class Package implements Serializable {
	/**
	 * Bumping this value makes previously serialized packages unreadable, so change it only when
	 * the serialized form changes.
	 */
	private static final long serialVersionUID = 6L;
	
	private String guid;
	private final String id;
    private final String version;
	private String title;
	private String description;
	private String language;
	private WebContentFile icon;
	private Metadata metadata;
	private URL webContentURL;
	private PreferenceSet prefSet;
	private Date expiration;
    private FileVolume fileVolume;
	/**
	 * Transient because writeObject writes the resources explicitly as a count followed by each
	 * resource, and readObject rebuilds this set.
	 */
	private transient Set<Resource> resources;
	/**
	 * Rebuilt from the resources after deserialization; it must always hold exactly the resources
	 * in the set, keyed by resource id.
	 */
	private transient Map<String, Resource> rsrcIdMap;
	private Set<WebContentFile> webContentFiles;
	private Date dateCreated;
	private Date dateUpdated;
	
	// incremental build fields
	private transient boolean pkgInfoUpdated = false;
	private transient PackagePrototype packagePrototype = new PackagePrototype();
	private transient Set<Resource> rsrcsDeleted = new HashSet<Resource>();
	private transient Set<Resource> rsrcsModified = new HashSet<Resource>();
	private transient Set<Resource> rsrcsAdded = new HashSet<Resource>();
	private transient Set<WebContentFile> webCntFilesAdded = new HashSet<WebContentFile>();
	private transient Set<WebContentFile> webCntFilesDeleted = new HashSet<WebContentFile>();
	private transient Set<WebContentFile> webCntFilesModified = new HashSet<WebContentFile>();
	private transient Set<File> filesAdded = new HashSet<File>();
	private transient Set<File> filesDeleted = new HashSet<File>();
	private transient Set<File> filesModified = new HashSet<File>();
	private transient Set<ResourceEdge> resourceEdgesAdded = new HashSet<ResourceEdge>();
	private transient Set<ResourceEdge> resourceEdgesDeleted = new HashSet<ResourceEdge>();
	private transient Set<ResourceEdge> resourceEdgesModified = new HashSet<ResourceEdge>();
	private transient Set<ResourceDependency> resourceDependencyAdded = new HashSet<ResourceDependency>();
	private transient Set<ResourceDependency> resourceDependencyDeleted = new HashSet<ResourceDependency>();
	private transient Set<ResourceDependency> resourceDependencyModified = new HashSet<ResourceDependency>();	
	
    
    /**
     * Creates a package with the specified 'id' and 'version'.
     * 
     * @param id The package identifier
     * @param version The package version
     * 
     */
    public Package(String id, String version) {
		if (id == null) {
			throw new NullPointerException("'id' cannot be null");
		}
		if (version == null) {
			throw new NullPointerException("'version' cannot be null");
		}
        this.id = id;
        this.version = version;
        // The initial capacities only presize the collections; they do not limit the number of
        // entries.
        this.resources = new HashSet<Resource>(256);
        this.rsrcIdMap = new HashMap<String, Resource>(256);
        this.webContentFiles = new HashSet<WebContentFile>(512);
    }
		

	/**
	 * Returns this package guid.
	 * 
	 * @return a guid value.
	 */
	public String getGuid() {
		return guid;
	}
	
	/**
	 * Sets this package guid.
	 * 
	 * @param guid
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}


    /**
     * Returns this package identifier.
     * 
     * @return the package identifier
     * 
     */
    public String getId() {
        return id;
    }


    /**
     * Returns this package version.
     * 
     * @return A package version.
     * 
     */
    public String getVersion() {
        return version;
    }


    /**
     * Returns this package title.
     * 
     * @return The package title
     * 
     */
    public String getTitle() {
        return title;
    }


    /**
     * Sets this package title.
     * 
     * @param title The title to set
     * 
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Returns this package description.
     * 
     * @return description of this package
     * 
     */
    public String getDescription() {
    	return description;
    }


    /**
     * Sets this package description.
     * 
     * @param description of this package
     * 
     */
    public void setDescription(final String description) {
    	this.description = description;
    }


    /**
     * Returns this package language.
     * 
     * @return The package language
     * 
     */
    public String getLanguage() {
        return language;
    }


    /**
     * Sets this package language.
     * 
     * @param language The language to set
     * 
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Returns this package icon.
     * 
     * @return The package icon.
     * 
     */
    public WebContentFile getIcon() {
        return icon;
    }

    /**
     * Sets this package icon.
     * 
     * @param icon The package icon.
     * 
     */
    public void setIcon(WebContentFile icon) {
        this.icon = icon;
    }
    
    /**
     * Returns this package icon url.
     * 
     * @return The package icon url.
     * 
     */
    public URL getIconURL() {
    	if (icon != null)
    		return icon.getURL();
    	
    	return null;
    }


    /**
     * Indicates whether this package has metadata or not.
     * 
     * @return <tt>true</tt> if the package has metadata; <tt>false</tt> otherwise.
     * 
     */
    public boolean hasMetadata() {
        return (metadata != null);
    }
    
    public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}


    /**
     * Returns the URL associated with this package web content folder.
     * 
     * @return The URL associated with this package web content folder.
     * 
     */
    public URL getWebContentURL() {
        return webContentURL;
    }

    /**
     * Sets the URL associated with this package web content folder.
     * 
     * @param webContentURL The URL associated with this package web content folder.
     * 
     */
    public void setWebContentURL(URL webContentURL) {
        this.webContentURL = webContentURL;
    }
    
    /**
	 * Returns this Package Manifest preference set
	 * 
	 * @return the preference set
	 */
    public PreferenceSet getPreferenceSet() {
        return prefSet;
    }

    /**
	 * Sets this Package Manifest preference set
	 * 
	 * @param prefSet The preference set
	 */
    public void setPreferenceSet(PreferenceSet prefSet) {
        this.prefSet = prefSet;
    }

    /**
     * Returns the package expiration date, or null if no such expiration
     * date exists.
     * 
     * @return The package expiration date, or null if no such expiration
     * date exists.
     * 
     */
    public Date getExpiration() {
        return expiration;
    }

	/**
	 * Sets the package expiration date, or null if no such expiration
	 * date exists.
	 * 
	 * @param expiration The expiration date. 
	 * 
	 */
    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    /**
     * Returns the package file volume.
     * 
     * @return The package file volume.
     * 
     */
    public FileVolume getFileVolume() {
        return fileVolume;
    }

    /**
     * Sets the package file volume.
     * 
     * @param fileVolume The package file volume.
     * 
     */
    public void setFileVolume(FileVolume fileVolume) {
        this.fileVolume = fileVolume;
    }

    public String getFileVolumeGuid() {
    	return (fileVolume == null) ? null : fileVolume.getGuid();
    }

    /**
     * Determines if the specified file name is present in the package.
     * 
     * @param name The name of the file.
     * 
     * @return <tt>true</tt> if the file is found in the package, and <tt>false</tt>
     * otherwise.
     */
    public boolean hasFile(String name) {
        return (fileVolume == null ? false : fileVolume.hasFile(name));
    }

    /**
     * Retrieves the specified file from the package.
     * 
     * @param name The name of the file.
     * 
     * @return The file requested or <tt>null</tt> if no such file exists.
     */
    public File getFile(String name) {
        return (fileVolume == null ? null : fileVolume.getFile(name));
    }

    public int getNumFiles() {
        return (fileVolume == null ? 0 : fileVolume.getNumFiles());
    }

    
    /**
     * Adds the specified resource to this package.
     * 
     * @param resource The resource to add.
     * 
     * @return <tt>true</tt> if the resource was added to the package,<tt>false</tt>
     *    otherwise. The latter scenario can only occur if the resource is already
     *    part of the package.
     *     
     */
    public boolean addResource(Resource resource) {
		if (resource == null) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		// Two resources with the same id but unequal to each other leave the map pointing at the
		// newer one while the set keeps both, so the two collections can drift apart.
		rsrcIdMap.put(resource.getId(), resource);
		// The map entry is written even when the set already holds the resource, so a false return
		// still replaces the id mapping.
		return resources.add(resource);
    }

    /**
     * Checks if the specified resource is part of this package.
     * 
     * @param id the resource identifier.
     * 
     * @return <tt>true</tt> if the resource is part of this package, <tt>false</tt> otherwise.
     * 
     */
    public boolean hasResource(String id) {
		if (id == null) {
			throw new NullPointerException("'id' cannot be null");
		}
    	return rsrcIdMap.containsKey(id);
    }

    /**
     * Checks if the specified resource is part of this package.
     * 
     * @param resource The resource.
     * 
     * @return <tt>true</tt> if the resource is part of this package, <tt>false</tt> otherwise.
     * 
     */
    public boolean hasResource(Resource resource) {
		if (resource == null) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
    	return resources.contains(resource);
    }

    
    /**
     * Returns the resource with the specified identifier or <tt>null</tt> if no resource
     * with that identifier exists.
     * 
     * @param id The resource identifier.
     * 
     * @return The resource with the specified identifier, or <tt>null</tt> if no resource
     * with that identifier exists.
     * 
     */    
    public Resource getResource(String id) {
		if (id == null) {
			throw new NullPointerException("'id' cannot be null");
		}
		return (Resource)rsrcIdMap.get(id);
    }

    /**
     * Removes the specified resource from this package if it is present.
     * 
     * @param id The identifier of the resource to remove.
     * 
     * @return The resource removed or <tt>null</tt> if no resource was removed.
     * 
     */
    public Resource removeResource(String id) {
		if (id == null) {
			throw new NullPointerException("'id' cannot be null");
		}
    	// The map is the lookup by id; the set is then updated with the same object so both
    	// collections keep the same membership.
    	Resource resource = (Resource) rsrcIdMap.remove(id);
    	// When no resource has this id, null is passed to the set's remove, which on a HashSet
    	// simply returns false.
    	resources.remove(resource); // needed to synchronized resource set properly (!)
    	return resource;
    }

    /**
     * Removes the specified resource from this package if it is present.
     * 
     * @param resource The resource to remove.
     * 
     * @return <tt>true</tt> if the resource was removed,<tt>false</tt>
     *    otherwise. The latter scenario can only occur if the resource isn't
     *    part of the package.
     *     
     */
    public boolean removeResource(Resource resource) {
		if (resource == null) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		// The map entry is dropped by id even if the set does not contain this exact resource, so
		// another resource under the same id also loses its mapping.
		rsrcIdMap.remove(resource.getId());
		return resources.remove(resource);
    }
    
    public int getNumResources() {
        return resources.size();
    }

    /**
     * Returns an unmodifiable set containing the resources in the package.
     * 
     * @return All the resources in the package.
     * 
     */
    public Set<Resource> getResources() {
        // The view reflects later additions and removals, because it wraps the live set rather
        // than a copy.
        return Collections.unmodifiableSet(resources);
    }

    /**
     * Returns an iterator over the resources in the package that
     * allows removing the current resource.
     * 
     * @return An iterator over the resources in the package.
     * 
     * @see Iterator#remove()
     */
    public Iterator resources() {
        // A wrapper is needed because removing through the raw set iterator would leave a stale
        // entry in rsrcIdMap.
        return new Iterator() {
            private Iterator master = resources.iterator();
            private Resource last;
            public boolean hasNext() {
                return master.hasNext();
            }
            public Object next() {
                last = (Resource)master.next();
                return last;
            }
            public void remove() {
                // Clearing last after each removal makes a second remove without next() fail,
                // matching the Iterator contract.
                if (last == null) {
                    throw new IllegalStateException("no element available for removal");
                }
                // The map entry is removed before the set entry, so the lookup by id never finds a
                // resource that has been removed from the set.
                rsrcIdMap.remove(last.getId());
                last = null;
                master.remove();
            }
        };
    }

    public boolean addWebContentFile(WebContentFile file) {
		if (file == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		return (webContentFiles.add(file));
    }

	public boolean hasWebContentFile(WebContentFile file) {
		if (file == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		return (webContentFiles.contains(file));
	}
	
	public boolean hasWebContentFile(String fileHref) {
		if (fileHref == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		// This is a linear scan over all web content files, because the set is keyed by file
		// equality and not by href.
		for (WebContentFile file : webContentFiles) {
			if (file.getFileHref().equals(fileHref))
				return true;
		}
		return false;
	}
	

	public boolean removeWebContentFile(WebContentFile file) {
		if (file == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		return webContentFiles.remove(file);
	}

    public int getNumWebContentFiles() {
        return webContentFiles.size();
    }

    /**
     * Returns an unmodifiable set containing the web content files in the package.
     * 
     * @return All the web content files in the package.
     * 
     */
    public Set getWebContentFiles() {
        return Collections.unmodifiableSet(webContentFiles);
    }

    /**
     * Returns an iterator over the web content files in the package that
     * allows removing the current web content file.
     * 
     * @return An iterator over the web content files in the package.
     * 
     * @see Iterator#remove()
     */
    public Iterator webContentFiles() {
    	// Unlike resources(), this iterator removes from the backing set directly; no secondary
    	// index has to be kept in step.
    	return webContentFiles.iterator();
    }
    
    
    public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

    public PackagePrototype getPackagePrototype() {
		return packagePrototype;
	}

	public String toString() {
    	return getId() + "-" + getVersion();
    }

    
	/**
	 * Identity is id plus version only; title, resources and every other field are ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Package)) {
			return false;
		}
		Package pkg = (Package)obj;
        
		if (!pkg.getId().equals(id)) {
			return false;
		}
		if (!pkg.getVersion().equals(version)) {
			return false;
		}
		return true;
	}

    public int hashCode() {
		// For example, for id "a" and version "1": 17*31 + 97 = 624, then 624*31 + 49 = 19393.
		int result = 17;
		result = 31 * result + id.hashCode();

		result = 31 * result + version.hashCode();
		
		return result;    	
    }

    
    public PackageRef toPackageRef() {
    	return new PackageRef(id, version);
    }


	/**
	 * @return the pkgInfoUpdated
	 */
	public boolean isPkgInfoUpdated() {
		return pkgInfoUpdated;
	}
	
	
	/**
	 * @return is package items been modified ?
	 */
	public boolean isPkgItemsModified() {
		// Resource edge and dependency changes are not counted here, so a package with only those
		// changes reports false.
		return !rsrcsDeleted.isEmpty() || !rsrcsModified.isEmpty() || !rsrcsAdded.isEmpty() || 
		!webCntFilesAdded.isEmpty() || !webCntFilesDeleted.isEmpty() || !webCntFilesModified.isEmpty() ||
		!filesAdded.isEmpty() || !filesDeleted.isEmpty() || !filesModified.isEmpty();
	}


	/**
	 * @param pkgInfoUpdated the pkgInfoUpdated to set
	 */
	public void setPkgInfoUpdated(boolean pkgInfoUpdated) {
		this.pkgInfoUpdated = pkgInfoUpdated;
	}


	/**
	 * @return the rsrcsDeleted
	 */
	public Set<Resource> getRsrcsDeleted() {
		return rsrcsDeleted;
	}


	/**
	 * @param rsrcsDeleted the rsrcsDeleted to set
	 */
	public void setRsrcsDeleted(final Set<Resource> rsrcsDeleted) {
		this.rsrcsDeleted = rsrcsDeleted;
	}


	/**
	 * @return the rsrcsModified
	 */
	public Set<Resource> getRsrcsModified() {
		return rsrcsModified;
	}


	/**
	 * @param rsrcsModified the rsrcsModified to set
	 */
	public void setRsrcsModified(final Set<Resource> rsrcsModified) {
		this.rsrcsModified = rsrcsModified;
	}


	/**
	 * @return the rsrcsAdded
	 */
	public Set<Resource> getRsrcsAdded() {
		return rsrcsAdded;
	}


	/**
	 * @param rsrcsAdded the rsrcsAdded to set
	 */
	public void setRsrcsAdded(final Set<Resource> rsrcsAdded) {
		this.rsrcsAdded = rsrcsAdded;
	}


	public void addDeletedRsrc(Resource rsrc) {
		rsrcsDeleted.add(rsrc);
	}
	
	
	public void addModifiedRsrc(Resource rsrc) {
		rsrcsModified.add(rsrc);
	}
	
	
	public void addAddedRsrc(Resource rsrc) {
		rsrcsAdded.add(rsrc);
	}


	/**
	 * @return the webCntFilesAdded
	 */
	public Set<WebContentFile> getWebCntFilesAdded() {
		return webCntFilesAdded;
	}


	/**
	 * @param webCntFilesAdded the webCntFilesAdded to set
	 */
	public void setWebCntFilesAdded(final Set<WebContentFile> webCntFilesAdded) {
		this.webCntFilesAdded = webCntFilesAdded;
	}


	/**
	 * @return the webCntFilesDeleted
	 */
	public Set<WebContentFile> getWebCntFilesDeleted() {
		return webCntFilesDeleted;
	}


	/**
	 * @param webCntFilesDeleted the webCntFilesDeleted to set
	 */
	public void setWebCntFilesDeleted(final Set<WebContentFile> webCntFilesDeleted) {
		this.webCntFilesDeleted = webCntFilesDeleted;
	}


	/**
	 * @return the webCntFilesModified
	 */
	public Set<WebContentFile> getWebCntFilesModified() {
		return webCntFilesModified;
	}


	/**
	 * @param webCntFilesModified the webCntFilesModified to set
	 */
	public void setWebCntFilesModified(
			final Set<WebContentFile> webCntFilesModified) {
		this.webCntFilesModified = webCntFilesModified;
	}
	
	
	public void addNewWebCntFile(WebContentFile rsrc) {
		webCntFilesAdded.add(rsrc);
	}
	
	
	public void addDeletedWebCntFile(WebContentFile rsrc) {
		webCntFilesDeleted.add(rsrc);
	}
	
	
	public void addModifiedWebCntFile(WebContentFile rsrc) {
		webCntFilesModified.add(rsrc);
	}


	/**
	 * @return the filesAdded
	 */
	public Set<File> getFilesAdded() {
		return filesAdded;
	}


	/**
	 * @param filesAdded the filesAdded to set
	 */
	public void setFilesAdded(final Set<File> filesAdded) {
		this.filesAdded = filesAdded;
	}


	/**
	 * @return the filesDeleted
	 */
	public Set<File> getFilesDeleted() {
		return filesDeleted;
	}


	/**
	 * @param filesDeleted the filesDeleted to set
	 */
	public void setFilesDeleted(final Set<File> filesDeleted) {
		this.filesDeleted = filesDeleted;
	}


	/**
	 * @return the filesModified
	 */
	public Set<File> getFilesModified() {
		return filesModified;
	}


	/**
	 * @param filesModified the filesModified to set
	 */
	public void setFilesModified(final Set<File> filesModified) {
		this.filesModified = filesModified;
	}
	
	
	public void addNewFile(File file) {
		filesAdded.add(file);
	}
	
	
	public void addDeletedFile(File file) {
		filesDeleted.add(file);
	}
	
	
	public void addModifiedFile(File file) {
		filesModified.add(file);
	}


	/**
	 * @return the resourceEdgesAdded
	 */
	public Set<ResourceEdge> getResourceEdgesAdded() {
		return resourceEdgesAdded;
	}


	/**
	 * @param resourceEdgesAdded the resourceEdgesAdded to set
	 */
	public void setResourceEdgesAdded(final Set<ResourceEdge> resourceEdgesAdded) {
		this.resourceEdgesAdded = resourceEdgesAdded;
	}


	/**
	 * @return the resourceEdgesDeleted
	 */
	public Set<ResourceEdge> getResourceEdgesDeleted() {
		return resourceEdgesDeleted;
	}


	/**
	 * @param resourceEdgesDeleted the resourceEdgesDeleted to set
	 */
	public void setResourceEdgesDeleted(
			final Set<ResourceEdge> resourceEdgesDeleted) {
		this.resourceEdgesDeleted = resourceEdgesDeleted;
	}


	/**
	 * @return the resourceEdgesModified
	 */
	public Set<ResourceEdge> getResourceEdgesModified() {
		return resourceEdgesModified;
	}


	/**
	 * @param resourceEdgesModified the resourceEdgesModified to set
	 */
	public void setResourceEdgesModified(
			final Set<ResourceEdge> resourceEdgesModified) {
		this.resourceEdgesModified = resourceEdgesModified;
	}
	
	
	public void addNewResourceEdge(ResourceEdge e) {
		resourceEdgesAdded.add(e);
		
	}
	
	
	public void addDeletedResourceEdge(ResourceEdge e) {
		resourceEdgesDeleted.add(e);
	}
	
	
	public void addModifiedResourceEdge(ResourceEdge e) {
		resourceEdgesModified.add(e);
	}


	/**
	 * @return the resourceDependencyAdded
	 */
	public Set<ResourceDependency> getResourceDependencyAdded() {
		return resourceDependencyAdded;
	}


	/**
	 * @param resourceDependencyAdded the resourceDependencyAdded to set
	 */
	public void setResourceDependencyAdded(
			final Set<ResourceDependency> resourceDependencyAdded) {
		this.resourceDependencyAdded = resourceDependencyAdded;
	}


	/**
	 * @return the resourceDependencyDeleted
	 */
	public Set<ResourceDependency> getResourceDependencyDeleted() {
		return resourceDependencyDeleted;
	}


	/**
	 * @param resourceDependencyDeleted the resourceDependencyDeleted to set
	 */
	public void setResourceDependencyDeleted(
			final Set<ResourceDependency> resourceDependencyDeleted) {
		this.resourceDependencyDeleted = resourceDependencyDeleted;
	}


	/**
	 * @return the resourceDependencyModified
	 */
	public Set<ResourceDependency> getResourceDependencyModified() {
		return resourceDependencyModified;
	}


	/**
	 * @param resourceDependencyModified the resourceDependencyModified to set
	 */
	public void setResourceDependencyModified(
			final Set<ResourceDependency> resourceDependencyModified) {
		this.resourceDependencyModified = resourceDependencyModified;
	}
	
	
	public void addNewResourceDependency(ResourceDependency d) {
		resourceDependencyAdded.add(d);
		
	}

	public void addDeletedResourceDependency(ResourceDependency d) {
		resourceDependencyDeleted.add(d);
		
	}

	public void addModifiedResourceDependency(ResourceDependency d) {
		resourceDependencyModified.add(d);
		
	}
	
	
    /**
     * Defers adding the resources until the whole object graph is read, because a resource's id
     * and hash may depend on fields that are not yet restored when readObject runs.
     */
    private class PackageInputValidation implements ObjectInputValidation {
        private final Package pkg;
        private final Resource[] rsrcs; 
        PackageInputValidation(Package pkg, Resource[] rsrcs) {
            assert(pkg != null);
            assert(rsrcs != null);
            this.pkg = pkg;
            this.rsrcs = rsrcs;
        }
        public void validateObject() throws InvalidObjectException {
            for (int i = 0; i < rsrcs.length; i++) {
                pkg.addResource(rsrcs[i]);
            }        
        }
    }

    /**
     * Resources are written after the default fields as an int count followed by each object;
     * readObject must read them in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        assert(out != null);
        out.defaultWriteObject();
        out.writeInt(resources.size());
        Iterator<Resource> iterator = resources.iterator();
        while (iterator.hasNext()) {
            out.writeObject(iterator.next());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        assert(in != null);
        in.defaultReadObject();
        int len = in.readInt();
        // The resources are only collected here; putting them into a HashSet now could hash
        // objects that are not fully deserialized.
        Resource[] rsrcs = new Resource[len];
        for (int i = 0; i < len; i++) {
            rsrcs[i] = (Resource)in.readObject();
        }
        // Capacity is at least 256 and otherwise twice the count; for example, 300 resources give
        // 600.
        int initSize = Math.max(256, 2 * len); 
        resources = new HashSet<Resource>(initSize);
        rsrcIdMap = new HashMap<String,Resource>(initSize);
        packagePrototype = new PackagePrototype();
        rsrcsDeleted = new HashSet<Resource>();
        rsrcsModified = new HashSet<Resource>();
        rsrcsAdded = new HashSet<Resource>();
        webCntFilesAdded = new HashSet<WebContentFile>();
        webCntFilesDeleted = new HashSet<WebContentFile>();
        webCntFilesModified = new HashSet<WebContentFile>();
        filesAdded = new HashSet<File>();
        filesDeleted = new HashSet<File>();
        filesModified = new HashSet<File>();
        resourceEdgesAdded = new HashSet<ResourceEdge>();
        resourceEdgesDeleted = new HashSet<ResourceEdge>();
        resourceEdgesModified = new HashSet<ResourceEdge>();
        resourceDependencyAdded = new HashSet<ResourceDependency>();
        resourceDependencyDeleted = new HashSet<ResourceDependency>();
        resourceDependencyModified = new HashSet<ResourceDependency>();
        // With no resources, no validation is registered and the collections stay empty.
        if (len > 0) {
            in.registerValidation(new PackageInputValidation(this, rsrcs), 0);
        }
    }

}
