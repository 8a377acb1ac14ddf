package edu.cmu.oli.content.model.manifest;

import java.io.File;
import java.net.URI;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Lists the files below a directory as hrefs relative to a base URI: either every file, or only
 * those modified after a cutoff time. Hrefs use {@code /} as separator, as
 * {@code edu.cmu.oli.content.model.File.getHref()} does.
 */
public final class FileFinder {

    /** The logger for this class. */
    private static final Logger log = Logger.getLogger(FileFinder.class);

    /** Files modified at or before this time (in milliseconds) are not modified. */
    private final long cutoffMillis;

    /**
     * Constructs a file finder.
     *
     * @param cutoffMillis the time, in milliseconds since the epoch, after which a file counts
     *        as modified.
     */
    public FileFinder(long cutoffMillis) {
        this.cutoffMillis = cutoffMillis;
    }

    /**
     * Adds the href of every file below the specified directory to the set.
     *
     * @param base the URI the hrefs are relative to.
     * @param dir the directory to scan.
     * @param hrefs the set receiving the hrefs.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public void findIncluded(URI base, File dir, Set<String> hrefs) {
        find(base, dir, hrefs, false);
    }

    /**
     * Adds the href of every file below the specified directory that was modified after the
     * cutoff time to the set.
     *
     * @param base the URI the hrefs are relative to.
     * @param dir the directory to scan.
     * @param hrefs the set receiving the hrefs.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public void findModified(URI base, File dir, Set<String> hrefs) {
        find(base, dir, hrefs, true);
    }

    private void find(URI base, File dir, Set<String> hrefs, boolean modifiedOnly) {
        if (base == null) {
            throw new NullPointerException("'base' cannot be null");
        }

        if (dir == null) {
            throw new NullPointerException("'dir' cannot be null");
        }

        if (hrefs == null) {
            throw new NullPointerException("'hrefs' cannot be null");
        }

        // listFiles returns null when dir is not a directory or cannot be read. Skipping it leaves
        // out only that subtree and keeps the rest of the scan going.
        File[] children = dir.listFiles();
        if (children == null) {
            log.warn("Unable to list directory: " + dir);
            return;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                // Directories are descended into but never added themselves.
                find(base, child, hrefs, modifiedOnly);
            } else if (!modifiedOnly || child.lastModified() > this.cutoffMillis) {
                // Example: base file:/pkg/ and file /pkg/webcontent/a.png give "webcontent/a.png".
                // A file outside base keeps its full path. The set drops duplicate hrefs.
                hrefs.add(base.relativize(child.toURI()).getPath());
            }
        }
    }
}
