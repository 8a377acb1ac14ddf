package edu.cmu.oli.common.file;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node in a virtual tree of file paths. The root is made with the separator character; every
 * other node is made by {@link #addChildren(String)}. A node's href is its path from the root,
 * the names joined by the separator, with no leading separator.
 */
public final class FilePath {

    private final char separator;
    private final FilePath parent;
    private final String name;
    /**
     * A TreeMap keyed by name, so children come out ordered by name.
     */
    private final Map children;

    /**
     * Creates a root path.
     * 
     * @param separator the character that separates names in an href
     */
    public FilePath(char separator) {
        // The root has no parent and an empty name, which makes its href empty.
        this(separator, null, "");
    }

    private FilePath(char separator, FilePath parent, String name) {
        this.separator = separator;
        this.parent = parent;
        this.name = name;
        this.children = new TreeMap();
    }

    /**
     * Adds the path named by the href beneath this path, creating each missing node on the way.
     * 
     * @param href the relative path
     * 
     * @return the last node of the path
     */
    public FilePath addChildren(String href) {
        if (href == null)
            throw new NullPointerException("'href' cannot be null");
        FilePath path = this;
        int start = 0;
        // Runs while start <= length so the name after the last separator is read; empty names
        // from doubled, leading or trailing separators are skipped, so "/a//b/" adds a then b.
        while (start <= href.length()) {
            int end = href.indexOf(separator, start);
            if (end == -1)
                end = href.length();
            // Unlike resolve, "." and ".." are stored here as ordinary names.
            String child = href.substring(start, end);
            if (child.length() > 0) {
                FilePath next = (FilePath) path.children.get(child);
                if (next == null) {
                    next = new FilePath(separator, path, child);
                    path.children.put(child, next);
                }
                path = next;
            }
            // Steps over the separator; after the last name start becomes length + 1, ending the
            // loop.
            start = end + 1;
        }
        return path;
    }

    /**
     * Resolves the href against this path. A leading separator starts at the root; "." names
     * this path and ".." its parent.
     * 
     * @param href the path to resolve
     * 
     * @return the path named, or <code>null</code> if there is none
     */
    public FilePath resolve(String href) {
        if (href == null)
            throw new NullPointerException("'href' cannot be null");
        FilePath path = this;
        // A leading separator climbs to the root before the names are walked.
        if (href.length() > 0 && href.charAt(0) == separator) {
            while (path.parent != null)
                path = path.parent;
        }
        int start = 0;
        // Stops as soon as a step yields null, so an unknown name or ".." above the root makes the
        // result null.
        while (path != null && start <= href.length()) {
            int end = href.indexOf(separator, start);
            if (end == -1)
                end = href.length();
            String child = href.substring(start, end);
            // ".." at the root gives the root's null parent.
            if ("..".equals(child))
                path = path.parent;
            else if (child.length() > 0 && !".".equals(child))
                path = (FilePath) path.children.get(child);
            start = end + 1;
        }
        return path;
    }

    /**
     * Returns the path from the root, e.g. "webcontent/images/icon.png"; the root's is empty.
     */
    public String getHref() {
        if (parent == null)
            return "";
        String parentHref = parent.getHref();
        // The root contributes no separator: a child "a" of the root gives "a", its child "b"
        // gives "a/b".
        return (parentHref.length() == 0) ? name : parentHref + separator + name;
    }

    /**
     * Returns the last name of the path.
     */
    public String getName() {
        return name;
    }

    /**
     * Indicates if the path holds other paths.
     */
    public boolean isDirectory() {
        // Only children make a directory; a leaf made by addChildren counts as a file.
        return !children.isEmpty();
    }

    /**
     * Returns an iterator over the paths directly beneath this one, ordered by name.
     */
    public Iterator children() {
        // Read-only, so the iterator's remove cannot alter the tree.
        return Collections.unmodifiableCollection(children.values()).iterator();
    }

    public String toString() {
        return getHref();
    }
}
