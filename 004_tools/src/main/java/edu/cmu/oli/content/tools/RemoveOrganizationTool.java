package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._RepositoryService;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.NoSuchOrganizationException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Tool that provides a convenient way to remove a content organization
 * from the OLI content repository.
 */
public final class RemoveOrganizationTool {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args the array that contains exactly two arguments, id and version.
	 */
	public static void main (final String[] args) {

		// Exactly two arguments, the id and the version, are required.
		if (args.length != 2) {

			System.err.println("Usage: RemoveOrganizationTool id version");
			System.err.println("Remove the specified content organization from the content service.");
			System.err.println("Example: RemoveOrganizationTool econ_default 2.3");
			System.exit(-1);
		}

		try {

			new RemoveOrganizationTool().removeOrganization(args[0], args[1]);
		}
		catch (NoSuchOrganizationException e) {

			// A missing organization gets a short message; any other failure prints a stack trace.
			// Both exit with status -1.
			System.err.println("Error: The specified content organization does not exist.");
			System.exit(-1);
		}
		catch (Throwable e) {

			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Removes the specified organization from the content repository.
	 * @param id the identifier of the organization to remove.
	 * @param version the organization version to be removed.
	 * @throws NoSuchOrganizationException if no such organization exists.
	 */
	public void removeOrganization (final String id, final String version) 
			throws NoSuchOrganizationException {

		try {
			svc.removeOrganization(id, version);
		} catch (RemoteException e) {
			// Remote failures are rethrown unchecked, so NoSuchOrganizationException is the only
			// checked exception callers see.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a new content repository tool using the default content service
	 * factory instance.
	 * @throws ContentServiceException on service creation error.
	 */
	public RemoveOrganizationTool () throws ContentServiceException {

		try {

			svc = ContentServiceFactory.getDefaultInstance().getRepositoryServiceHome().create();
		}
		catch (CreateException e) {

			throw new ContentServiceException(e);
		}
		catch (RemoteException e) {

			throw new ContentServiceException(e);
		}
	}

	private final _RepositoryService svc;
}
