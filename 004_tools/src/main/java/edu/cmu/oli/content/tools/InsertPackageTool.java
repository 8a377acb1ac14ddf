package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._RepositoryService;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.DuplicatePackageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

/**
 * Tool that provides a convenient way to insert a content package from
 * a ZIP archive into the OLI content repository.
 */
public final class InsertPackageTool {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args the array that contains exactly one argument, the archive file.
	 */
	public static void main (final String[] args) {

		if (args.length != 1) {

			System.err.println("Usage: InsertPackageTool file");
			System.err.println("Insert the given content package into the content service. File");
			System.err.println("must be a ZIP archive, accessible by the application server. It");
			System.err.println("should contain an OLI content package.");
			System.err.println("Example: InsertPackageTool /oli/public/csr-2.3.zip");
			System.exit(-1);
		}

		UserTransaction	tx		= null;

		try {
			InitialContext	ctx		= new InitialContext();
			// The insert runs inside a client-managed transaction taken from JNDI, so a failed
			// insert can be rolled back as a whole.
			tx = (UserTransaction)ctx.lookup("java:/UserTransaction");
			// The timeout must be set before begin, so that it applies to this transaction.
			tx.setTransactionTimeout(_TRANSACTION_TIMEOUT);
			tx.begin();
			InsertPackageTool ims = new InsertPackageTool();
			ims.insertPackage(new File(args[0]));
			tx.commit();
		}
		catch (FileNotFoundException e) {

			try {
				System.err.println("Error: File not found. Content packge file does not exist.");
				// Every failure path rolls back before exiting. A rollback error is reported, but
				// the exit status stays -1.
				if (tx != null) tx.rollback();
			} 
			catch (Exception ex) {
				System.err.println("Unable to rollback transaction: " + ex);
				ex.printStackTrace();
			}


			System.exit(-1);
		}
		catch (DuplicatePackageException e) {

			try {
				System.err.println("Error: The specified content package already exists.");
				if (tx != null) tx.rollback();
			} 
			catch (Exception ex) {
				System.err.println("Unable to rollback transaction: " + ex);
				ex.printStackTrace();
			}


			System.exit(-1);
		}
		catch (Throwable e) {

			try {
				System.err.println("Error while inserting contet package: " + e);
				if (tx != null) tx.rollback();

				e.printStackTrace();
			} 
			catch (Exception ex) {
				System.err.println("Unable to rollback transaction: " + ex);
				ex.printStackTrace();
			}

			System.exit(-1);
		}

		// This message is reached only after a successful commit, because every failure path exits
		// first.
		System.out.println("Content package inserted successfully.");
		System.out.println();
	}

	/**
	 * Inserts a package from the specified ZIP archive file.
	 * @param file the ZIP archive file which contains the package.
	 * @return the <code>Package</code> object representing the newly added subresource.
	 * @throws IOException if the data could not be read.
	 * @throws ContentServiceException if an exception of general nature has occurred.
	 */
	public edu.cmu.oli.content.model.Package insertPackage (final File file)
			throws IOException, ContentServiceException {

		try {
			return svc.insertPackage(file);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a new content repository tool using the default content service
	 * factory instance.
	 * @throws ContentServiceException on service creation error.
	 */
	public InsertPackageTool () throws ContentServiceException {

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

	/**
	 * The timeout is in seconds: 60 * 15 = 900 seconds, which is 15 minutes for the insert.
	 */
	private static final int _TRANSACTION_TIMEOUT = 60 * 15;


	private final _RepositoryService svc;

}
