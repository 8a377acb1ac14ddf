/*
 * Wraps another FileStore so remote callers can see and open only names that were allowed.
 * allowFile checks that a name exists in the wrapped store and then adds it to an in-memory set.
 * containsFile and getRemoteInputStream answer from that set, and opening delegates to the wrapped
 * store. Validity, stream closing and invalidation pass through to the wrapped store, so this
 * filter and the store it wraps share one lifecycle.
 */
package edu.cmu.oli.common.remote;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Set;

public class _FilteredFileStore extends UnicastRemoteObject implements FileStore {
    private final FileStore fileStore;
    /**
     * Names allowed through. As a set, allowing the same name twice changes nothing, and it starts
     * empty, so nothing is visible until allowFile is called.
     */
    private final Set fileFilter;
    
    public _FilteredFileStore(FileStore fileStore) throws RemoteException {
        this.fileFilter = new HashSet();
        
        if (fileStore == null) {
            throw new NullPointerException("'fileStore' cannot be null");
        }
        
        // Invalidation of the wrapped store after construction is caught by the per-call checks
        // below, which throw IllegalStateException.
        if (fileStore.isValid() == false) {
            throw new IllegalArgumentException("file store must be valid");
        }
        
        this.fileStore = fileStore;
    }
    
    public boolean isValid() throws RemoteException {
        return this.fileStore.isValid();
    }
    
    public void allowFile(String name) throws RemoteException, FileNotFoundException {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        // Existence is checked only when a name is allowed; later lookups trust the set and do not
        // ask the wrapped store again.
        if (this.fileStore.containsFile(name) == false) {
            throw new FileNotFoundException(name);
        }
        
        this.fileFilter.add(name);
    }
    
    /**
     * Unlike containsFile, this answers without checking that the wrapped store is still valid.
     */
    public boolean isAllowed(String name) {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        return this.fileFilter.contains(name);
    }
    
    public boolean containsFile(String name) throws RemoteException {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        if (this.fileStore.isValid() == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        return this.fileFilter.contains(name);
    }
    
    public RemoteInputStream getRemoteInputStream(String name) throws RemoteException, IOException {
        if (name == null) {
            throw new NullPointerException("'name' cannot be null");
        }
        
        // The filter is checked before validity, so a name outside the set is reported as missing
        // even when the wrapped store holds it.
        if (this.fileFilter.contains(name) == false) {
            throw new FileNotFoundException(name);
        }
        
        if (this.fileStore.isValid() == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        return this.fileStore.getRemoteInputStream(name);
    }
    
    public void closeAllStreams() throws RemoteException, IOException {
        if (this.fileStore.isValid() == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        // Delegates, so what gets closed is decided by the wrapped store and is not limited to
        // streams opened through this filter.
        this.fileStore.closeAllStreams();
    }
    
    public void invalidate() throws RemoteException, IOException {
        if (this.fileStore.isValid() == false) {
            throw new IllegalStateException("file store has been invalidated");
        }
        
        this.fileStore.invalidate();
    }
}
