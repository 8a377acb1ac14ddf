package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.File;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The overview page of a segment: its own file, of a given type, and the further files it uses.
 */
public final class Overview implements Serializable {

    private final String id;
    private final String type;
    private final File file;
    private final List<File> overviewFiles;

    /**
     * @param id the id of the overview.
     * @param type the type of the overview.
     * @param file the overview's own file.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public Overview(String id, String type, File file) {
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
        this.overviewFiles = new ArrayList<File>(4);
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public String getFileHref() {
        return this.file.getHref();
    }

    public String getMimeType() {
        return this.file.getMimeType();
    }

    public void addOverviewFile(File overviewFile) {
        if (overviewFile == null) {
            throw new NullPointerException("'overviewFile' cannot be null");
        }
        this.overviewFiles.add(overviewFile);
    }

    /**
     * Iterates over the further files, of type {@code edu.cmu.oli.content.model.File}.
     */
    public Iterator overviewFiles() {
        return Collections.unmodifiableList(this.overviewFiles).iterator();
    }
}
