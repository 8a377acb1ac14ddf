package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._ContentService;
import edu.cmu.oli.content.model.manifest.OrganizationWriter;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.NoSuchOrganizationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Tool that provides an easy way to export a content organization manifest
 * from the OLI content repository.
 */
public final class ExportOrgManifestTool {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args the first argument must specify the id of the organization,
	 * the second argument must specify the version of the organization, and
	 * the optional third argument specifies the destination file. If no destination
	 * file is specified, the output is written to standard output.
	 */
	public static void main (final String[] args) {

		// Two or three arguments are accepted: the id, the version, and an optional destination
		// file.
		if (args.length < 2 || args.length > 3) {

			System.err.println("Usage: ExportOrgManifestTool id version [destination]");
			System.err.println("Export the manifest for specified content organization to an XML");
			System.err.println("document. If a destination file is not given, the document is");
			System.err.println("written to standard output.");
			System.err.println("Example: ExportOrgManifestTool econ_default 2.3");
			System.exit(-1);
		}

		try {

			ExportOrgManifestTool tool = new ExportOrgManifestTool();

			// System.out is a PrintStream, which extends FilterOutputStream, so standard output
			// and the buffered file stream can share one variable.
			FilterOutputStream out = System.out;

			if (args.length == 3) {

				File file = new File(args[2]);
				// The buffered file stream is not flushed or closed in this method.
				out = new BufferedOutputStream(new FileOutputStream(file));
			}

			tool.exportManifest(args[0], args[1], out);
		}
		catch (NoSuchOrganizationException e) {

			// A missing organization gets a short message; every other failure prints a stack
			// trace. Both exit with status -1.
			System.err.println("Error: The specified content organization does not exist.");
			System.exit(-1);
		}
		catch (Throwable e) {

			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Exports the manifest for the specified organization to the given stream.
	 * @param id the identifier of the organization to export.
	 * @param version the version of the organization to export.
	 * @param stream the stream to write the manifest to.
	 * @throws NoSuchOrganizationException if no such organization exists.
	 * @throws IOException if a serialization error occured.
	 */
	public void exportManifest (final String id, final String version, final OutputStream stream) 
		throws NoSuchOrganizationException, IOException {

		try {
			OrganizationWriter.manifestToStream(svc.getOrganization(id, version).getManifest(), stream, false);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a new content repository tool using the default content service
	 * factory instance.
	 * @throws ContentServiceException on service creation error.
	 */
	public ExportOrgManifestTool () throws ContentServiceException {

		try {

			// Creation failures are wrapped in ContentServiceException so callers handle a single
			// checked type.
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
