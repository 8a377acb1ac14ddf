/*
 * Exports a local InputStream as a remote object. Each call is forwarded unchanged, except the
 * bulk read, which returns a sized byte array.
 */
package edu.cmu.oli.common.remote;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class _RemoteInputStream extends UnicastRemoteObject implements RemoteInputStream {
    private final InputStream inputStream;
    
    /**
     * The UnicastRemoteObject constructor exports the object, which is why construction can throw
     * RemoteException.
     */
    public _RemoteInputStream(InputStream inputStream) throws RemoteException {
        if (inputStream == null) {
            throw new NullPointerException("'is' cannot be null");
        }
        
        this.inputStream = inputStream;
    }
    
    public int available() throws RemoteException, IOException {
        return this.inputStream.available();
    }
    
    public void close() throws RemoteException, IOException {
        this.inputStream.close();
    }
    
    public void mark(int readlimit) throws RemoteException {
        this.inputStream.mark(readlimit);
    }
    
    public boolean markSupported() throws RemoteException {
        return this.inputStream.markSupported();
    }
    
    public int read() throws RemoteException, IOException {
        return this.inputStream.read();
    }
    
    /**
     * Returns a new array rather than filling a caller's buffer, because remote arguments arrive
     * as copies. A negative length fails when the array is created.
     */
    public byte[] read(int length) throws RemoteException, IOException {
        byte[] buffer = new byte[length];
        int count = this.inputStream.read(buffer);
        
        // The end of the stream is signalled by null instead of -1.
        if (count == -1) {
            return null;
        }
        else if (count != length) { // short read: return only the bytes actually read
            // For example, a length of 8 with only 3 bytes delivered by this read gives a 3-byte
            // copy.
            byte[] copy = new byte[count];
            System.arraycopy(buffer, 0, copy, 0, count);
            return copy;
        }
        else {
            // On a full read the buffer is returned uncopied; a length of 0 also lands here, with
            // an empty array.
            return buffer;
        }
    }
    
    public void reset() throws RemoteException, IOException {
        this.inputStream.reset();
    }
    
    public long skip(long count) throws RemoteException, IOException {
        return this.inputStream.skip(count);
    }
}
