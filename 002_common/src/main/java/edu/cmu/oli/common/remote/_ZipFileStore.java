/*
 * Serves the entries of an open ZIP archive to remote callers, with the same lifecycle as the
 * folder store. containsFile is a direct entry lookup. getRemoteInputStream opens the entry's
 * stream and records it. closeAllStreams closes the recorded streams newest first, and invalidate
 * closes them before marking the store unusable.
 */
package edu.cmu.oli.common.remote;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class _ZipFileStore extends UnicastRemoteObject implements FileStore {
    private final ZipFile zipFile;
    private final LinkedList inputStreams;
    private boolean valid;
    
    public _ZipFileStore(ZipFile zipFile) throws RemoteException {
        this.inputStreams = new LinkedList();
        this.valid = true;
        
        // Checked only when assertions are enabled.
        assert zipFile != null;
        this.zipFile = zipFile;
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
        
        // getEntry returns null for a name that does not match any entry name stored in the
        // archive.
        return this.zipFile.getEntry(name) != null;
    }
    
    public RemoteInputStream getRemoteInputStream(String name) throws RemoteException, IOException {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        // containsFile already performs the null and validity checks, so the validity test after
        // it only repeats one.
        if (this.containsFile(name) == false) {
            throw new FileNotFoundException(name);
        }
        
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        ZipEntry entry = this.zipFile.getEntry(name);
        // Recorded so that closeAllStreams can close it even if the remote caller never calls
        // close.
        InputStream inputStream = this.zipFile.getInputStream(entry);
        
        this.inputStreams.addLast(inputStream);
        
        return new _RemoteInputStream(inputStream);
    }
    
    public void closeAllStreams() throws RemoteException, IOException {
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        // Each stream is removed before it is closed, so if close throws, the loop ends and the
        // remaining streams stay listed.
        while (this.inputStreams.isEmpty() == false) {
            InputStream inputStream = (InputStream) this.inputStreams.removeLast();
            inputStream.close();
        }
    }
    
    public void invalidate() throws RemoteException, IOException {
        if (this.valid == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        // This must run while valid is still true, because closeAllStreams throws once the store
        // is invalid.
        this.closeAllStreams();
        
        this.valid = false;
    }
}
