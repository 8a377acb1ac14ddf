package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * A stored file of a file volume.
 */
public interface _FileLocal extends EJBLocalObject {

}
