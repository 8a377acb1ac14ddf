package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class models a volume of files. It includes both static web content
 * files and package media files. Static web content files are not required to
 * have a guid. Any files that support a runtime element and are thus referable
 * within the content model (by virtue of the unique persistent guid present in
 * the content metadata), are required to have a guid. Note that
 * while both static web content files and content media files will have hrefs,
 * static web content files could perhaps be distinguished from content media
 * files by the fact that the base of the href is in their src attribute rather
 * than in a resource/href. Because a specific web content file could perhaps be
 * used by multiple resources, the combination of guid and href is necessary for
 * uniqueness.
 * <br>
 * Files within a volume are all relative to the <em>content</em> root of such
 * volume.
 */
public final class FileVolume
        implements Serializable {

    /**
     * Two collections are kept: a set for membership and a map keyed by href for lookups.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The persistent GUID that identifies this file volume. Only versioned file
     * volumes will have GUIDs. Initial codeline volumes will not.
     */
    private String guid;

    /**
     * This set manages the collection of files referred by this file volume.
     */
    private final Set files;

    /**
     * This map manages the collection of files referred by this volume. Each
     * file is mapped to the href relative to the file volume root. File hrefs
     * are unique within a package.
     */
    private final Map fileHrefMap;

    /**
     * The date this file volume was created on.
     */
    private Date dateCreated;

    /**
     * Creates a new instances of this class. Capacity defaults to 512 elements
     * and load factor defaults to 0.75.
     */
    public FileVolume() {
        files = new HashSet(512);
        fileHrefMap = new HashMap(512);
    }

    /**
     * Instantiates a new instances of this class and specifies its initial
     * capacity. Load factor defaults to 0.75.
     *
     * @param capacity The initial capacity. Must be non-negative.
     */
    public FileVolume(final int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("initial capacity cannot be negative");
        }

        files = new HashSet(capacity);
        fileHrefMap = new HashMap(capacity);
    }

    /**
     * This constructor performs a deep copy of the given file volume,
     * effectively cloning all file resources.
     *
     * @param other The original file volume to create a deep copy from.
     */
    public FileVolume(final FileVolume other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }

        guid = other.getGuid();

        // Example: a source volume of 400 files gives a capacity of 800; volumes under 256 files
        // keep the default of 512.
        final int capacity = Math.max(512, 2 * other.getNumFiles());
        files = new HashSet(capacity);
        fileHrefMap = new HashMap(capacity);

        final Iterator i = other.files();

        while (i.hasNext()) {
            final File f = (File) i.next();
            // Each file is copied so that later setGuid or setMimeType calls on one volume do not
            // affect the other.
            addFile(new File(f));
        }

        if (other.getDateCreated() != null) {
            // The Date is cloned because Date is mutable.
            dateCreated = (Date) other.getDateCreated().clone();
        }
    }

    /**
     * The persistent GUID that identifies this volume.
     *
     * @return The GUID that identifies this volume.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets the globally unique identifier for this file volume.
     *
     * @param pguid The GUID to set this file volume with.
     */
    public void setGuid(final String pguid) {
        guid = pguid;
    }

    /**
     * The map is replaced by href, but the set uses href plus mime type, so one href with a new
     * mime type leaves the old File in the set.
     */
    public boolean addFile(final File pfile) {
        if (pfile == null) {
            throw new NullPointerException("'file' cannot be null");
        }

        fileHrefMap.put(pfile.getHref(), pfile);
        return files.add(pfile);
    }

    public boolean hasFile(final String phref) {
        if (phref == null) {
            throw new NullPointerException("'href' cannot be null");
        }

        // Checks by href only; hasFile(File) also compares the mime type.
        return fileHrefMap.containsKey(phref);
    }

    public boolean hasFile(final File pfile) {
        if (pfile == null) {
            throw new NullPointerException("'file' cannot be null");
        }

        return files.contains(pfile);
    }

    public File getFile(final String phref) {
        if (phref == null) {
            throw new NullPointerException("'href' cannot be null");
        }

        return (File) fileHrefMap.get(phref);
    }

    /**
     * Removes the specified file resource from this volume.
     *
     * @param phref The href associated to the file to remove.
     * @return The removed file; {@code null} if this volume did not contain the
     * file reference passed as argument.
     * @throws NullPointerException If the argument is {@code null}.
     */
    public File removeFile(final String phref) {
        if (phref == null) {
            throw new NullPointerException("'href' cannot be null");
        }

        // When the href is absent, f is null, and removing null from the HashSet simply returns
        // false.
        final File f = (File) fileHrefMap.remove(phref);
        files.remove(f);
        return f;
    }

    /**
     * Removes the specified file resource from this volume.
     *
     * @param pfile The file to remove.
     * @return {@code true} if this volume contained the specified file
     * reference.
     * @throws NullPointerException If the argument is {@code null}.
     */
    public boolean removeFile(final File pfile) {
        if (pfile == null) {
            throw new NullPointerException("'file' cannot be null");
        }

        // TODO: is this the correct return value or should we return true if the files set
        //  contained the given reference?
        fileHrefMap.remove(pfile.getHref());
        // The result reflects only the set, not whether the href was mapped.
        return files.remove(pfile);
    }

    public int getNumFiles() {
        return files.size();
    }

    public Set getFiles() {
        return Collections.unmodifiableSet(files);
    }

    /**
     * Returns an iterator over file resources.
     * <p>
     * Note that instances of this class implement {@code Serializable}, but an
     * internal iterator instance is not itself serializable.
     */
    public Iterator files() {
        // Wraps the set iterator so that remove also drops the href mapping and the two
        // collections stay in step.
        return new Iterator() {

            private Iterator master = files.iterator();
            private File last;

            @Override
            public boolean hasNext() {
                return master.hasNext();
            }

            @Override
            public Object next() {
                last = (File) master.next();
                return last;
            }

            @Override
            public void remove() {
                // Clearing last stops a second remove from being applied to the same element.
                if (last == null) {
                    throw new IllegalStateException("no element available for removal");
                }

                fileHrefMap.remove(last.getHref());
                last = null;
                master.remove();
            }
        };
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(final Date date) {
        dateCreated = date;
    }

}
