package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._ContentService;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Tool that provides a convenient way to have the content service re-load its
 * settings from a configuration file without needing to restart the
 * application server.
 */
public final class ReloadConfigTool {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args array containing zero or one argument. If not zero, then the
	 * argument must specify the file with the configuration settings to load.
	 */
	public static void main (final String[] args) {

		// Zero arguments reloads the settings from the default location, one argument names the
		// file to load, and more are rejected.
		if (args.length > 1) {

			System.err.println("Usage: ReloadConfigTool [file]");
			System.err.println("Reconfigures the content service, loading configuration options");
			System.err.println("from the file specified. If a file is not specified, the settings");
			System.err.println("are loaded from the default location.");
			System.err.println("Example: ReloadConfigTool oli-content-service.conf");
			System.exit(-1);
		}

		try {

			ReloadConfigTool tool = new ReloadConfigTool();

			if (args.length == 1) {

				// The file path is handed to the service, so it is read on the server side.
				tool.reconfigure(new File(args[0]));
			}
			else {

				tool.reconfigure();
			}
		}
		catch (Throwable e) {

			// Every failure prints a stack trace and exits with status -1.
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Reloads the configuration settings for content service. The settings are
	 * loaded from the default location.
	 * @throws IOException if the data could not be read.
	 * @throws ContentServiceException An exception of general nature has occurred during content management.
	 */
	public void reconfigure () throws IOException, ContentServiceException {

		try {
			svc.reconfigure();
		} catch (RemoteException e) {
			// Remote failures are rethrown as unchecked exceptions, so the method declares only
			// the IOException and ContentServiceException from the service.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reloads the configuration settings for content service. The settings are
	 * loaded from the given file.
	 * @param file the file containing configuration settings.
	 * @throws IOException if the data could not be read.
	 * @throws ContentServiceException An exception of general nature has occurred during content management.
	 */
	public void reconfigure (final File file) throws IOException, ContentServiceException {

		try {
			svc.reconfigure(file);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a new content repository tool using the default content service
	 * factory instance.
	 * @throws ContentServiceException on service creation error.
	 */
	public ReloadConfigTool () throws ContentServiceException {

		try {

			// Configuration is reloaded through the content service, not the repository service.
			svc = ContentServiceFactory.getDefaultInstance().getContentServiceHome().create();
		}
		catch (CreateException e) {

			throw new ContentServiceException(e);
		}
		catch (RemoteException e) {

			throw new ContentServiceException(e);
		}
	}

	private final _ContentService svc;

}
