package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.File;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A file mapper is used to track files known to the content builder.
 * 
 */
public final class FileMapper {

    /**
     * The initial capacity for the file maps.
     */
    private static final int INITIAL_CAPACITY = 256;

    /**
     * The root file path.
     */
    private final FilePath rootPath;

    /**
     * The set of package manifest files.
     */
    private final Set mnfstFiles;

    /**
     * The package manifest files mapped by hyperlink.
     */
    private final Map filesByHref;

    /**
     * The mapping of manifest files to local files (paths).
     */
    private final Map pathsByFile;

    /**
     * The logger.
     */
    private final Logger log;

    
    
    
    
    // constructor
    /**
     * Creates a file mapper.
     */
    public FileMapper() {
    	// Every mapped href is placed beneath this '/' root, and the maps start at
    	// INITIAL_CAPACITY.
    	rootPath = new FilePath('/');
    	mnfstFiles = new HashSet(INITIAL_CAPACITY);
    	filesByHref = new HashMap(INITIAL_CAPACITY);
    	pathsByFile = new HashMap(INITIAL_CAPACITY);
    	log = Logger.getLogger(FileMapper.class);
    }
    
    

    
    
    // instance methods  
    /**
     * Returns the root file path. All package manifest files are mapped as
     * descendants of this root path.
     * 
     * @return the root path
     */
    public FilePath getRootPath() {
        return rootPath;
    }

    /**
     * Maps the package manifest file specified to the local file indicated.
     * 
     * @param href
     *            the hyperlink for the package manifest file
     * @param mimeType
     *            the MIME type for the package manifest file
     * @param localFile
     *            the local file
     * 
     * @return the manifest file
     */
    public File map(String href, String mimeType, java.io.File localFile) {
        if (href == null)
            throw new NullPointerException("'href' cannot be null");
        if (mimeType == null)
            throw new NullPointerException("'mimeType' cannot be null");
        if (localFile == null)
            throw new NullPointerException("'localFile' cannot be null");        
        // The key is the href of the resolved path, not the raw argument. Lookups by string
        // therefore match only that resolved form.
        FilePath path = rootPath.addChildren(href);
        File mnfstFile = new File(path.getHref(), mimeType);
        // Mapping the same href again replaces the href entry. The earlier File stays in
        // mnfstFiles and pathsByFile unless it equals the new one.
        mnfstFiles.add(mnfstFile);
        log.trace("Creating file mapping: " + "mnfstFile=" + mnfstFile
            + ", " + "localFile=" + localFile);
        filesByHref.put(path.getHref(), mnfstFile);
        pathsByFile.put(mnfstFile, localFile);
        return mnfstFile;
    }

    /**
     * Indicates if the specified package manifest file is known.
     * 
     * @param mnfstFile
     *            the manifest file
     * 
     * @return <code>true</code> if the manifest file is known; otherwise
     *         <code>false</code>
     */
    public boolean hasManifestFile(File mnfstFile) {
        // A File that was never passed through map, or that was built differently, reports false
        // here even if it shares an href.
        return mnfstFiles.contains(mnfstFile);
    }

    /**
     * Indicates if a package manifest file exists with the specified
     * hyperlink.
     * 
     * @param href
     *            the manifest file hyperlink
     * 
     * @return <code>true</code> if a manifest file exists with the specified
     *         hyperlink; otherwise <code>false</code>
     */
    public boolean hasManifestFile(String href) {
        if (href == null)
            throw new NullPointerException("'href' cannot be null");
        return filesByHref.containsKey(href);
    }

    /**
     * Returns the package manifest file with the hyperlink specified.
     * 
     * @param href
     *            the file hyperlink
     * 
     * @return the manifest file with the hyperlink specified or
     *         <code>null</code> if unknown
     */
    public File getManifestFile(String href) {
        if (href == null)
            throw new NullPointerException("'href' cannot be null");
        return (File) filesByHref.get(href);
    }

    /**
     * Returns the manifest file with the specified file path.
     * 
     * @param filePath
     *            the file path
     * 
     * @return the manifest file with the specified file path or
     *         <code>null</code> if unknown
     */
    public File getManifestFile(FilePath filePath) {
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        return getManifestFile(filePath.getHref());
    }

    /**
     * Returns the number of package manifest files.
     * 
     * @return the number of manifest files.
     */
    public int getNumManifestFiles() {
        return mnfstFiles.size();
    }

    /**
     * Returns an unmodifiable set of manifest files.
     * 
     * @return a set of manifest files
     */
    public Set getManifestFiles() {
        // The view is live: later map calls show through it, but it cannot be modified.
        return Collections.unmodifiableSet(mnfstFiles);
    }

    /**
     * Returns an iterator for all manifest files.
     * 
     * @return a manifest file iterator
     */
    public Iterator manifestFiles() {
        // The iterator reads the live set, so calling map while iterating can make it throw
        // ConcurrentModificationException.
        return getManifestFiles().iterator();
    }

    /**
     * Returns the local file associated with the specified manifest file.
     * 
     * @param mnfstFile
     *            the manifest file
     * 
     * @return the corresponding local file
     */
    public java.io.File getLocalFile(File mnfstFile) {
        if (mnfstFile == null)
            throw new NullPointerException("'mnfstFile' cannot be null");
        // Returns null for a manifest file that was never mapped.
        return (java.io.File) pathsByFile.get(mnfstFile);
    }

    /**
     * Returns the local file associated with the hyperlink specified. The
     * hyperlink is resolved to a file.
     * 
     * @param href
     *            the hyperlink
     * 
     * @return the corresponding local file or <code>null</code> if unknown
     */
    public java.io.File getLocalFile(String href) {
        if (href == null)
            throw new NullPointerException("'href' cannot be null");
        File mnfstFile = getManifestFile(href);
        // A null from the href lookup is passed straight back instead of calling
        // getLocalFile(File), which would reject null.
        return (mnfstFile == null) ? null : getLocalFile(mnfstFile);
    }

    /**
     * Returns the local file associated with the manifest file path. The file
     * path is resolved to a file.
     * 
     * @param filePath
     *            the manifest file path
     * 
     * @return the corresponding local file or <code>null</code> if unknown
     */
    public java.io.File getLocalFile(FilePath filePath) {
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        File mnfstFile = getManifestFile(filePath);
        // Resolution goes through the path's href, so a FilePath that resolves to the same href as
        // a mapped one finds the same local file.
        return (mnfstFile == null) ? null : getLocalFile(mnfstFile);
    }

}
