package edu.cmu.oli.content.util;

import edu.cmu.oli.content.interfaces._SyncPackageLocalHome;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Helper for the package local home lookup and for 32-hex-digit GUIDs. All state is static and
 * shared across callers.
 */
public class _SyncPackageUtil { 
    private static _SyncPackageLocalHome cachedLocalHome = null;

    private static Object lookupHome(final Hashtable environment,
        final String jndiName,
        final Class narrowTo)
        throws NamingException {
        // Each call builds its own context and closes it in finally, so a failed lookup or narrow
        // does not leak it.
        final InitialContext ctx = new InitialContext(environment);
        try {
            final Object objRef = ctx.lookup(jndiName);

            // only remote home interfaces need to be narrowed
            if (Remote.class.isAssignableFrom(narrowTo)) {
                return PortableRemoteObject.narrow(objRef, narrowTo);
            } else {
                return objRef;
            }
        } finally {
            ctx.close();
        }
    }

    /**
     * The home is cached after the first successful lookup. First callers racing without a lock
     * may each do a lookup; the results overwrite one another.
     */
    public static _SyncPackageLocalHome getLocalHome()
        throws NamingException {
        if (_SyncPackageUtil.cachedLocalHome == null) {
            _SyncPackageUtil.cachedLocalHome = ((_SyncPackageLocalHome) _SyncPackageUtil.lookupHome(
                    null, "java:comp/env/ejb/_SyncPackageLocal",
                    _SyncPackageLocalHome.class));
        }

        return _SyncPackageUtil.cachedLocalHome;
    }

    /*
     * A GUID generator that generates a 32 hexadecimal digit GUID with the
     * following structure:
     * <timestamp><IP address><identity hash><random>
     * where each part is 8 hex digits (32 bits).
     */
    private static String hexServerIP = null;
    private static final SecureRandom seeder = new SecureRandom();
    /*
     * Public static method to generate a GUID
     */
    public static final String generateGUID(Object o) {
        StringBuffer tmpBuffer = new StringBuffer(16);

        /* Compute the server IP part only once */
        if (hexServerIP == null) {

            /*
             * Get the IP address of the host that the VM is running on. This
             * is the 8 hex digit IP address produced by InetAddress.getLocalHost()
             */
            InetAddress addr = null;
            try {
                addr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                System.err.println(
                    "_SyncPackageUtil: Could not get the local IP address using " +
                    "InetAddress.getLocalHost()!");

                /* We are dead if we don't have an IP address */
                e.printStackTrace();

                // Nothing is cached on failure, so a later call will try the host lookup again.
                return null;
            }

            hexServerIP = hexFormat(_SyncPackageUtil.getInt(addr.getAddress()),
                    8);
        }

        /*
         * Get the instance part of the GUID from the identity hash code of
         * the object.
         */
        int intHash = System.identityHashCode(o);
        // Identity hashes can collide, and a null object hashes to 0, giving "00000000".
        String hexHash = hexFormat(intHash, 8);
        /*
         * Prepare the VM and object-specific part of the GUID.
         */

        /* Server IP followed by the identity hash */
        tmpBuffer.append(hexServerIP);
        tmpBuffer.append(hexHash);

        /* Low 32 bits of the time stamp */
        int timeVal = (int) System.currentTimeMillis();

        // Separates ids made in the same millisecond from the same object.
        int randInt = _SyncPackageUtil.seeder.nextInt();

        StringBuffer guidBuf = new StringBuffer(32);
        // The id is 8 digits each of truncated time, IP, hash and random. Negative ints give 8
        // digits, e.g. -1 gives "ffffffff".
        guidBuf.append(hexFormat(timeVal, 8));
        guidBuf.append(tmpBuffer.toString());
        guidBuf.append(hexFormat(randInt, 8));
        return guidBuf.toString();
    }

    /*
     * Convert the first four bytes of a byte array to an int
     */
    private static int getInt(byte[] b) {
        // Reads exactly four bytes, most significant first; & 0xff keeps byte 0xC0 as 192, not
        // -64.
        int out = 0;

        int shift = 24;
        int i = 0;

        while (shift >= 0) {
            out += (int) (b[i] & 0x00ff) << shift;
            shift -= 8;
            i++;
        }

        return out;
    }

    /*
     * Method to convert an integer to a hexadecimal digit string where
     * it is expected that the highest order (MSB) digits are zeroes. The
     * function pads the MSB side with zeroes so that the total number
     * of digits = "needed". This is used to ensure that we generate a
     * guaranteed length GUID.
     */
    private static String hexFormat(int val, int needed) {
        String tmpString;

        /* This converts an integer to a hex string */
        tmpString = Integer.toHexString((val));

        /* Now prepend 0's so that the length of the string is "needed" */
        String s = _SyncPackageUtil.padHex(tmpString, needed);

        /* Return the final string */
        return s + tmpString;
    }

    /**
     * Gives just the zeros needed to reach the width. An input already at width yields "".
     */
    private static String padHex(String tmpString, int needed) {
        StringBuffer tb = new StringBuffer();

        if (tmpString.length() < needed) {
            /* Pad with zeroes */
            for (int i = 0; i < (needed - tmpString.length()); i++) {
                tb.append('0');
            }

            return tb.toString();
        } else {
            return tb.toString();
        }
    }

}
