package edu.cmu.oli.common.remote;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remotely accessible store of named files. The repository reads a client's files through it,
 * one {@link RemoteInputStream} per file.
 */
public interface FileStore extends Remote {

    /**
     * Indicates if the store can still be used; it cannot once invalidated.
     */
    boolean isValid() throws RemoteException;

    /**
     * Indicates if the store holds a file with the name specified.
     */
    boolean containsFile(String name) throws RemoteException;

    /**
     * Opens the named file for reading.
     */
    RemoteInputStream getRemoteInputStream(String name) throws RemoteException, IOException;

    /**
     * Closes every stream this store has opened.
     */
    void closeAllStreams() throws RemoteException, IOException;

    /**
     * Closes every open stream and makes the store unusable.
     */
    void invalidate() throws RemoteException, IOException;
}
