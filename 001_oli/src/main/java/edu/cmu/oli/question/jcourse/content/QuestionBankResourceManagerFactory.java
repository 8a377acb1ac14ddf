/*
 * Looks up the question bank ResourceManager in JNDI under a fixed name on each call, turning
 * naming failures into ContentServiceException.
 */
package edu.cmu.oli.question.jcourse.content;

import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ResourceManager;
import edu.cmu.oli.content.service.ResourceManagerFactory;

import java.rmi.RemoteException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class QuestionBankResourceManagerFactory implements ResourceManagerFactory {
	public static final String JNDI_NAME = "edu/cmu/oli/question/QuestionBankResourceManager";
	public ResourceManager getResourceManager() throws ContentServiceException, RemoteException {
		try {
			// Nothing is cached, because a new InitialContext is built for every call.
			return (ResourceManager) new InitialContext().lookup(JNDI_NAME);
		} catch (NamingException ne) {
			// Wrapping the error keeps callers to the exceptions the method declares.
			throw new ContentServiceException(ne);
		}
	}
}
