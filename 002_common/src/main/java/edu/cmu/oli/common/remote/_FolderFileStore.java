/*
 * Serves files under one local folder to remote callers and rejects names that resolve outside it.
 * resolve canonicalizes both the folder and the requested path, and accepts the path only if it is
 * the folder or lies beneath it; containsFile and getRemoteInputStream both depend on it. Each
 * opened FileInputStream is recorded so that closeAllStreams can close it, and invalidate closes
 * them all before marking the store unusable.
 */
package edu.cmu.oli.common.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;

public class _FolderFileStore extends UnicastRemoteObject implements FileStore {
    private final File folder;
    /**
     * Streams handed out and not yet closed by closeAllStreams, oldest first.
     */
    private final LinkedList inputStreams;
    private boolean valid;
    
    public _FolderFileStore(File folder) throws RemoteException {
        this.inputStreams = new LinkedList();
        this.valid = true;
        
        // Checked only when assertions are enabled.
        assert folder != null;
        this.folder = folder;
    }
    
    public boolean isValid() throws RemoteException {
        return this.valid;
    }
    
    public boolean containsFile(String name) throws RemoteException {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        try {
            File file = this.resolve(name);
            return file != null && file.exists();
        }
        catch (IOException e) {
            // An I/O failure while canonicalizing is reported as absence rather than thrown.
            return false;
        }
    }
    
    private File resolve(String name) throws IOException {
        // Canonical forms remove '..' segments and resolve symbolic links where the platform
        // supports them, so the comparison below is made on real locations.
        File base = new File(this.folder, "").getCanonicalFile();
        File file = new File(this.folder, name).getCanonicalFile();
        String basePath = base.getPath();
        
        // The trailing separator keeps a sibling from matching by prefix. For example, with folder
        // /data, the name ../data2/x resolves to /data2/x, which does not start with /data/, so
        // null is returned.
        if (basePath.endsWith(File.separator) == false) {
            basePath = basePath + File.separator;
        }
        
        // Equality admits the folder itself, as an empty name resolves to it.
        if (file.equals(base) || file.getPath().startsWith(basePath)) {
            return file;
        }
        
        return null;
    }
    
    public RemoteInputStream getRemoteInputStream(String name) throws RemoteException, IOException {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        if (this.containsFile(name) == false) {
            throw new FileNotFoundException(name);
        }
        
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        // Resolved again because containsFile returns only a boolean; the null check covers the
        // outside-the-folder case.
        File file = this.resolve(name);
        
        if (file == null) {
            throw new FileNotFoundException(name);
        }
        
        FileInputStream stream = new FileInputStream(file);
        
        this.inputStreams.addLast(stream);
        
        return new _RemoteInputStream(stream);
    }
    
    public void closeAllStreams() throws RemoteException, IOException {
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        // Removing from the end closes streams newest first. Each stream is removed before it is
        // closed, so if close throws, the loop ends and that stream is not retried while the rest
        // stay listed.
        while (this.inputStreams.isEmpty() == false) {
            InputStream stream = (InputStream) this.inputStreams.removeLast();
            stream.close();
        }
    }
    
    public void invalidate() throws RemoteException, IOException {
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        // This must run before valid becomes false, because closeAllStreams throws once the store
        // is invalid.
        this.closeAllStreams();
        
        this.valid = false;
    }
}
