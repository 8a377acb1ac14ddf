package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for the segments of stored organizations.
 */
public interface _SegmentLocalHome extends EJBLocalHome {

    /**
     * Environment name; must match the local reference declared for this bean in the deployment
     * settings.
     */
    public static String COMP_NAME="java:comp/env/ejb/_SegmentLocal";

    /**
     * Finds the segment that an organization include names: the segment {@code idref} of the
     * organization {@code org} at {@code version}.
     *
     * @throws javax.ejb.ObjectNotFoundException if no such segment is stored.
     */
    _SegmentLocal findByInclude(String org, String version, String idref) throws FinderException;

}
