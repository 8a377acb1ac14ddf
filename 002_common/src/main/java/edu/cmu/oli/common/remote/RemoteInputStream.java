package edu.cmu.oli.common.remote;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote form of an input stream. The methods follow {@link java.io.InputStream}, but for
 * {@link #read(int)}, which returns the bytes read instead of filling a buffer.
 */
public interface RemoteInputStream extends Remote {

    int available() throws RemoteException, IOException;

    void close() throws RemoteException, IOException;

    /**
     * Like InputStream.mark, declared without IOException.
     */
    void mark(int readlimit) throws RemoteException;

    boolean markSupported() throws RemoteException;

    /**
     * Returns the next byte as 0 to 255, or -1 at the end, like InputStream.read.
     */
    int read() throws RemoteException, IOException;

    /**
     * Reads up to <code>length</code> bytes.
     * 
     * @return the bytes read, or <code>null</code> at the end of the stream
     */
    byte[] read(int length) throws RemoteException, IOException;

    /**
     * Returns to the last mark, and fails where marks are not supported.
     */
    void reset() throws RemoteException, IOException;

    long skip(long count) throws RemoteException, IOException;
}
