package edu.cmu.oli.content.util;

import edu.cmu.oli.content.interfaces._SegmentLocalHome;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Helper for the segment local home lookup. All state is static and shared across callers.
 */
public class _SegmentUtil {
    /**
     * Null until the first lookup succeeds; a lookup that throws leaves it null, so the next call
     * tries again.
     */
    private static _SegmentLocalHome cachedLocalHome = null;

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
            // Closed whether the lookup returns or throws.
            ctx.close();
        }
    }

    /**
     * The home is cached after the first successful lookup.
     */
    public static _SegmentLocalHome getLocalHome()
        throws NamingException {
        if (_SegmentUtil.cachedLocalHome == null) {
            // A null environment makes InitialContext use the default JNDI environment.
            _SegmentUtil.cachedLocalHome = ((_SegmentLocalHome) _SegmentUtil.lookupHome(
                    null, _SegmentLocalHome.COMP_NAME,
                    _SegmentLocalHome.class));
        }

        return _SegmentUtil.cachedLocalHome;
    }

}
