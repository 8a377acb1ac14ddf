package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * A stored file volume of a package.
 */
public interface _FileVolumeLocal extends EJBLocalObject {

}
