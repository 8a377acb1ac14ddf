package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *
 * Representation of a digital resource.
 *
 */
@XmlRootElement(name = "resourceInfo")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ResourceInfo implements Serializable {

  /**
   * Generated serial version id.
   */
  private static final long serialVersionUID = 4l;

  /**
   * The internal repository id for this resource. (Unique across Resources)
   */
  @XmlElement(name = "guid")
  private String guid;

  /**
   * The package associated with this resource. May be null if standalone
   */
  @XmlTransient
  private String packageGuid;

  /**
   * The bank id of the resource.
   */
  @XmlElement(name = "id")
  private String id;

  /**
   * The type of the resource.
   */
  @XmlElement(name = "type")
  private ResourceType type;

  /**
   * The representative file of the resource.
   */
  @XmlElement(name = "resourceFile")
  private File file;

  /**
   * The title of the resource.
   */
  @XmlElement(name = "title")
  private String title;

  /**
   * The short title of the resource. May be null.
   */
  @XmlElement(name = "shortTitle")
  private String shortTitle;

  /**
   * The metadata for the resource. May be null.
   */
  @XmlElement(name = "metadata")
  private Metadata metadata;

  /**
   * The set of resource files associated with this resource.
   */
  @XmlTransient
  private Set<File> rsrcFiles;

  /**
   * No-argument constructor for XML binding; it starts rsrcFiles as an empty set.
   */
  protected ResourceInfo() {
    this.rsrcFiles = new HashSet<File>(8);
  }

  /**
   * Create a resource.
   *
   * @param id The bank id of the resource.
   *
   * @param type The resource type of the resource.
   *
   * @param file The representative file of the resource.
   *
   * @throws NullPointerException If any of the arguments are null.
   */
  public ResourceInfo(final String id,
          final ResourceType type,
          final File file) {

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
    // Starts the associated-file set empty; the representative file is not added to it.
    this.rsrcFiles = new HashSet<File>(8);
  }

  /**
   * Create a copy of the given resource.
   *
   * @param other The resource to copy.
   *
   * @throws NullPointerException If {@code other} is null.
   */
  public ResourceInfo(final Resource other) {

    if (other == null) {
      throw new NullPointerException("'other' cannot be null");
    }

    this.guid = other.getGuid();
    this.packageGuid = other.getPackageGuid();
    this.id = other.getId();
    this.type = other.getType();
    // The representative file, metadata and each resource file are copied into new objects, while
    // strings and the type are shared.
    this.file = new File(other.getFile());
    this.title = other.getTitle();
    this.shortTitle = other.getShortTitle();
    if (other.hasMetadata()) {
      this.metadata = new Metadata(other.getMetadata());
    }

    // Sized at twice the file count, at least 8; for 10 files the set starts at 20, so copying 10
    // entries stays under the default 0.75 load factor without resizing.
    final int capacity = Math.max(8, 2 * other.getNumResourceFiles());
    this.rsrcFiles = new HashSet<File>(capacity);
    Iterator itr = other.resourceFiles();
    while (itr.hasNext()) {
      // Copies go through addResourceFile, so a null entry in the source resource throws
      // NullPointerException.
      addResourceFile(new File((File) itr.next()));
    }
  }

  /**
   * Create a copy of the given resource.
   *
   * @param other The resource to copy.
   *
   * @throws NullPointerException If {@code other} is null.
   */
  public ResourceInfo(final ResourceInfo other) {

    if (other == null) {
      throw new NullPointerException("'other' cannot be null");
    }

    this.guid = other.getGuid();
    this.packageGuid = other.getPackageGuid();
    this.id = other.getId();
    this.type = other.getType();
    this.file = new File(other.getFile());
    this.title = other.getTitle();
    this.shortTitle = other.getShortTitle();
    if (other.hasMetadata()) {
      this.metadata = new Metadata(other.getMetadata());
    }

    // Same sizing as the Resource copy: at least 8, else twice the file count.
    final int capacity = Math.max(8, 2 * other.getNumResourceFiles());
    this.rsrcFiles = new HashSet<File>(capacity);
    Iterator itr = other.resourceFiles();
    while (itr.hasNext()) {
      addResourceFile(new File((File) itr.next()));
    }
  }

  /**
   * @return The internal repository id for this resource. (Unique across Resources)
   */
  public String getGuid() {
    return guid;
  }

  /**
   * @param guid the internal repository id for this resource. (Unique across Resources)
   */
  public void setGuid(final String guid) {
    this.guid = guid;
  }

  /**
   * @return The package associated with this resource. May be null if standalone
   */
  public String getPackageGuid() {
    return packageGuid;
  }

  /**
   * @param packageGuid the package associated with this resource. May be null if standalone
   */
  public void setPackageGuid(final String packageGuid) {
    this.packageGuid = packageGuid;
  }

  /**
   * @return The bank id of the resource.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The type of the resource.
   */
  public ResourceType getType() {
    return type;
  }

  /**
   * @return The type's id of this resource.
   */
  public String getResourceTypeId() {
    // Throws NullPointerException if type is unset, as after the no-argument constructor.
    return type.getId();
  }

  /**
   * @return Return the guid of the file associated with this resource.
   */
  public String getFileGuid() {
    // Throws NullPointerException if file is unset, as after the no-argument constructor.
    return file.getGuid();
  }

  /**
   * @return The file representing the resource.
   */
  public File getFile() {
    return file;
  }

  /**
   * @return The file name (href) of the resource.
   */
  public String getHref() {
    return file.getHref();
  }

  /**
   * Set the file for the resource.
   *
   * @param file The file to use as the representative file for the resource.
   *
   * @throws NullPointerException If {@code file} is null.
   */
  public void setFile(final File file) {

    if (file == null) {
      throw new NullPointerException("'file' cannot be null");
    }

    this.file = file;
  }

  /**
   * @return The title of the resource.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title The new title for the resource.
   */
  public void setTitle(final String title) {
    this.title = title;
  }

  /**
   * @return The short title of the resource. May be null.
   */
  public String getShortTitle() {
    return shortTitle;
  }

  /**
   * @param shortTitle The short title for the resource. May be null.
   */
  public void setShortTitle(final String shortTitle) {
    this.shortTitle = shortTitle;
  }

  /**
   * @return {@code true} if this resource has associated metadata, otherwise
   *         {@code false}.
   */
  public boolean hasMetadata() {
    return (metadata != null);
  }

  /**
   * @return The metadata of the resource. May be null.
   */
  public Metadata getMetadata() {
    return metadata;
  }

  /**
   * @param metadata The metadata of a resource. May be null.
   */
  public void setMetadata(final Metadata metadata) {
    this.metadata = metadata;
  }

  /**
   * Add a file associated with this resource. The file will not replace the
   * representative file of the resource.
   *
   * @param file The file to associate with this resource.
   *
   * @return {@code true} if this resource did not already have the file
   *         specified, otherwise {@code false}.
   *
   * @throws NullPointerException If {@code file} is null.
   */
  public final boolean addResourceFile(final File file) {

    if (file == null) {
      throw new NullPointerException("'file' cannot be null");
    }

    // Duplicates are decided by File.equals; adding an equal file again returns false and leaves
    // the set unchanged.
    return rsrcFiles.add(file);
  }

  /**
   * Test for the existence of a resource file.
   *
   * @param file The file to test for.
   *
   * @return {@code true} if this resource has the file specified, otherwise
   *         {@code false}.
   *
   * @throws NullPointerException If {@code file} is null.
   */
  public boolean hasResourceFile(final File file) {

    if (file == null) {
      throw new NullPointerException("'file' cannot be null");
    }

    return rsrcFiles.contains(file);
  }

  /**
   * Retrieve a file associated with this resource based on its href.
   *
   * @param href The (file) href value of the file for which to look for.
   *
   * @return The file associated with this resource that has the href value
   *         specified, or null if no such file exists (it is not associated
   *         with this resource).
   *
   * @throws NullPointerException If {@code href} is null.
   */
  public File getResourceFile(final String href) {

    if (href == null) {
      throw new NullPointerException("'href' cannot be null");
    }

    // Linear search; if several files share the href, whichever the hash set yields first is
    // returned.
    final Iterator<File> itr = rsrcFiles.iterator();
    while (itr.hasNext()) {
      final File next = itr.next();
      // A file whose href is null throws NullPointerException here.
      if (next.getHref().equals(href)) {
        return next;
      }
    }

    return null;
  }

  /**
   * @return The number of files associated with this resource.
   */
  public int getNumResourceFiles() {
    return rsrcFiles.size();
  }

  /**
   * @return An unmodifiable collection containing the files associated with
   *         this resource.
   */
  public Set<File> getResourceFiles() {
    // Read-only view backed by the live set, so later additions show through it.
    return Collections.unmodifiableSet(rsrcFiles);
  }

  /**
   * @return An iterator over the files associated with this resource.
   */
  public Iterator<File> resourceFiles() {
    return getResourceFiles().iterator();
  }

  @Override
  public String toString() {
    // Returns null when the id is unset.
    return id;
  }

  @Override
  public boolean equals(final Object obj) {

    if (obj == null) {
      return false;
    }

    // Exact class match, so a subclass instance never equals a ResourceInfo even with the same id
    // and type.
    if (getClass() != obj.getClass()) {
      return false;
    }

    final ResourceInfo other = (ResourceInfo) obj;
    // Only id and type decide equality; guid, title, files and metadata are ignored.
    if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
      return false;
    }

    if (this.type != other.type && (this.type == null || !this.type.equals(other.type))) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Hashes the same two fields as equals, with null fields counted as 0.
    hash = 97 * hash + (this.id != null ? this.id.hashCode() : 0);
    hash = 97 * hash + (this.type != null ? this.type.hashCode() : 0);
    return hash;
  }
}
