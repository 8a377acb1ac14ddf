package edu.cmu.oli.content.service;

import edu.cmu.oli.content.interfaces._ContentServiceHome;
import edu.cmu.oli.content.interfaces._RepositoryServiceHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Hands out the homes of the content and repository service beans, looked up once by their
 * global JNDI names, and the {@link ContentService} and {@link RepositoryService} wrappers
 * around the beans they create.
 */
public final class ContentServiceFactory {

    /**
     * The default instance, created by the first call to {@link #getDefaultInstance()}.
     */
    private static ContentServiceFactory defaultInstance = null;

    private final _ContentServiceHome contentSvcHome;

    private final _RepositoryServiceHome rpstrySvcHome;

    /**
     * Looks up both homes in the given naming context.
     */
    private ContentServiceFactory(final InitialContext ctx) throws NamingException {
        this.contentSvcHome = (_ContentServiceHome) ctx.lookup(_ContentServiceHome.JNDI_NAME);
        this.rpstrySvcHome = (_RepositoryServiceHome) ctx.lookup(_RepositoryServiceHome.JNDI_NAME);
    }

    /**
     * Returns the factory whose homes are looked up in the default naming context.
     *
     * @return the default factory.
     * @throws ContentServiceException if a home cannot be looked up.
     */
    public static synchronized ContentServiceFactory getDefaultInstance() throws ContentServiceException {
        if (defaultInstance == null) {
            try {
                InitialContext ctx = new InitialContext();
                try {
                    defaultInstance = new ContentServiceFactory(ctx);
                } finally {
                    ctx.close();
                }
            } catch (NamingException e) {
                throw new ContentServiceException(e);
            }
        }
        return defaultInstance;
    }

    public _ContentServiceHome getContentServiceHome() {
        return contentSvcHome;
    }

    public _RepositoryServiceHome getRepositoryServiceHome() {
        return rpstrySvcHome;
    }

    /**
     * Creates a content service bean and wraps it.
     *
     * @return the content service.
     * @throws ContentServiceException if the bean cannot be created.
     */
    public ContentService getContentService() throws ContentServiceException {
        try {
            return new ContentService(contentSvcHome.create());
        } catch (CreateException e) {
            throw new ContentServiceException(e);
        } catch (RemoteException e) {
            throw new ContentServiceException(e);
        }
    }

    /**
     * Creates a repository service bean and wraps it.
     *
     * @return the repository service.
     * @throws ContentServiceException if the bean cannot be created.
     */
    public RepositoryService getRepositoryService() throws ContentServiceException {
        try {
            return new RepositoryService(rpstrySvcHome.create());
        } catch (CreateException e) {
            throw new ContentServiceException(e);
        } catch (RemoteException e) {
            throw new ContentServiceException(e);
        }
    }
}
