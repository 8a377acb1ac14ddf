package edu.cmu.oli.content.util;

import edu.cmu.oli.content.interfaces._ContentCategoryServiceHome;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Helper for the content-category service home lookup. All state is static and shared across
 * callers.
 */
public class _ContentCategoryServiceUtil {
    private static _ContentCategoryServiceHome cachedHome = null;

    private static Object lookupHome(final Hashtable environment,
        final String jndiName,
        final Class narrowTo)
        throws NamingException {
        // The context is closed in finally, even when the lookup throws.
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
     * The home is cached after the first successful lookup.
     */
    public static _ContentCategoryServiceHome getHome()
        throws NamingException {
        // A failed lookup throws and leaves the cache null, so the next call looks up again.
        if (_ContentCategoryServiceUtil.cachedHome == null) {
            // A null environment makes InitialContext use the default JNDI environment.
            _ContentCategoryServiceUtil.cachedHome = ((_ContentCategoryServiceHome) _ContentCategoryServiceUtil.lookupHome(
                    null, _ContentCategoryServiceHome.JNDI_NAME,
                    _ContentCategoryServiceHome.class));
        }

        return _ContentCategoryServiceUtil.cachedHome;
    }

}
