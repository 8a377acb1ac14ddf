package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._RepositoryService;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.DuplicateOrganizationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Tool that provides a convenient way to insert a content organization
 * from a ZIP archive into the OLI content repository.
 */
public final class InsertOrganizationTool {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args the array that contains exactly one argument, the archive file.
	 */
	public static void main (final String[] args) {

		// Exactly one argument, the archive path, is accepted.
		if (args.length != 1) {

			System.err.println("Usage: InsertOrganizationTool file");
			System.err.println("Insert the given content organization into the content service. File");
			// The path is resolved by the application server, not by this client, so it has to be
			// readable on the server machine.
			System.err.println("must be a ZIP archive, accessible by the application server. It should");
			System.err.println("contain an OLI content organization.");
			System.err.println("Example: InsertOrganizationTool csr-2.3/default-1.0.zip");
			System.exit(-1);
		}

		try {

			// The File object is passed to the service as given; this client never checks that the
			// file exists.
			new InsertOrganizationTool().insertOrganization(new File(args[0]));
		}
		catch (FileNotFoundException e) {

			// Known failures get short messages, anything else prints a stack trace, and all of
			// them exit with status -1.
			System.err.println("Error: File not found. Organization file does not exist.");
			System.exit(-1);
		}
		catch (DuplicateOrganizationException e) {

			System.err.println("Error: The specified content organization already exists.");
			System.exit(-1);
		}
		catch (Throwable e) {

			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Inserts an organization from the specified ZIP archive file.
	 * @param file the ZIP archive file which contains the organization.
	 * @return the <code>Organization</code> object representing the newly added subresource.
	 * @throws IOException if the data could not be read.
	 * @throws ContentServiceException An exception of general nature has occurred during content management.
	 */
	public Organization insertOrganization (final File file) throws IOException, ContentServiceException {

		try {
			return svc.insertOrganization(file);
		} catch (RemoteException e) {
			// Remote failures are wrapped unchecked, so they reach the catch-all handler in main.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a new content repository tool using the default content service
	 * factory instance.
	 * @throws ContentServiceException on service creation error.
	 */
	public InsertOrganizationTool () throws ContentServiceException {

		try {

			// This tool uses the repository service rather than the content service.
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
