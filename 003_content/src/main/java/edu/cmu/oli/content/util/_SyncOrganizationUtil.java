package edu.cmu.oli.content.util;

import edu.cmu.oli.content.interfaces._SyncOrganizationLocalHome;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Helper for the organization local home lookup and for 32-hex-digit GUIDs. All state is static
 * and shared by every caller in the class loader.
 */
public class _SyncOrganizationUtil { 
    private static _SyncOrganizationLocalHome cachedLocalHome = null;

    /**
     * Opens a fresh naming context per call and always closes it, even when the lookup or
     * narrowing throws. A null environment uses the default context settings.
     */
    private static Object lookupHome(final Hashtable environment,
        final String jndiName,
        final Class narrowTo)
        throws NamingException {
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
     * Looks the home up once and reuses it afterwards. The check and the assignment are not
     * synchronized, so two first callers may both look up, and the last write wins.
     */
    public static _SyncOrganizationLocalHome getLocalHome()
        throws NamingException {
        if (_SyncOrganizationUtil.cachedLocalHome == null) {
            _SyncOrganizationUtil.cachedLocalHome = ((_SyncOrganizationLocalHome) _SyncOrganizationUtil.lookupHome(
                    null, "java:comp/env/ejb/_SyncOrganizationLocal",
                    _SyncOrganizationLocalHome.class));
        }

        return _SyncOrganizationUtil.cachedLocalHome;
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
        // Holds the IP part followed by the hash part, 16 hex digits in all.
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
                    "_SyncOrganizationUtil: Could not get the local IP address using " +
                    "InetAddress.getLocalHost()!");

                /* We are dead if we don't have an IP address */
                e.printStackTrace();

                // The IP part stays null, so the next call retries the host lookup instead of
                // caching a failure.
                return null;
            }

            hexServerIP = hexFormat(_SyncOrganizationUtil.getInt(addr.getAddress()),
                    8);
        }

        /*
         * Get the instance part of the GUID from the identity hash code of
         * the object.
         */
        int intHash = System.identityHashCode(o);
        // This is only as distinct as identity hashes are; two live objects may share one. A null
        // argument gives 0, which formats as "00000000".
        String hexHash = hexFormat(intHash, 8);
        /*
         * Prepare the VM and object-specific part of the GUID.
         */

        /* Server IP followed by the identity hash */
        tmpBuffer.append(hexServerIP);
        tmpBuffer.append(hexHash);

        /* Low 32 bits of the time stamp */
        int timeVal = (int) System.currentTimeMillis();

        // Random low part, so ids taken in the same millisecond for the same object still differ
        // with high likelihood.
        int randInt = _SyncOrganizationUtil.seeder.nextInt();

        StringBuffer guidBuf = new StringBuffer(32);
        // The final order is time, IP, hash, random. A time value of 0x1F4 gives "000001f4".
        guidBuf.append(hexFormat(timeVal, 8));
        guidBuf.append(tmpBuffer.toString());
        guidBuf.append(hexFormat(randInt, 8));
        return guidBuf.toString();
    }

    /*
     * Convert the first four bytes of a byte array to an int
     */
    private static int getInt(byte[] b) {
        // The result is big-endian: {1,2,3,4} gives 0x01020304. The mask stops sign extension of
        // negative bytes. Any array shorter than four bytes throws ArrayIndexOutOfBoundsException.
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
        String s = _SyncOrganizationUtil.padHex(tmpString, needed);

        /* Return the final string */
        return s + tmpString;
    }

    /**
     * Returns only the zero prefix, not the padded string. A length of 3 with needed 8 gives
     * "00000". A length of needed or more gives "", so the output is never truncated.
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
