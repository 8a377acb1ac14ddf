/*
 * Gets the pool resource manager by looking up JNDI_NAME in a new JNDI InitialContext on each
 * call. Any naming failure is wrapped in a ContentServiceException.
 */
package edu.cmu.oli.question.jcourse.content;

import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ResourceManager;
import edu.cmu.oli.content.service.ResourceManagerFactory;

import java.rmi.RemoteException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A {@link ResourceManagerFactory} that returns the {@link
 * PoolResourceManager}.
 */
public final class PoolResourceManagerFactory
    implements ResourceManagerFactory {

  //
  // Constants.
  //

  /**
   * The JNDI name for the {@link PoolResourceManager}.
   */
  public static final String JNDI_NAME =
    "edu/cmu/oli/assessment/PoolResourceManager";


  //
  // ResourceManagerFactory :: Methods.
  //

  public ResourceManager getResourceManager()
      throws ContentServiceException, RemoteException {

    try {
      // Nothing is cached between calls. The cast to ResourceManager means a binding of another
      // type fails with a ClassCastException.
      InitialContext jndiCtx = new InitialContext();
      return (ResourceManager) jndiCtx.lookup(JNDI_NAME);
    }
    catch (NamingException e) {
      throw new ContentServiceException(e);
    }

  }

}
