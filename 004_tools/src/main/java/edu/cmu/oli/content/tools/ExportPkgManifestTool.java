package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._ContentService;
import edu.cmu.oli.content.model.manifest.PackageWriter;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.NoSuchPackageException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Tool that provides an easy way to export a content package manifest from
 * the OLI content repository.
 */
public final class ExportPkgManifestTool {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args the first argument must specify the id of the package, the
	 * second argument must specify the version of the package, and the optional
	 * third argument specifies the destination file. If no destination file is
	 * specified, the output is written to standard output.
	 */
	public static void main (final String[] args) {

		// Two or three arguments are accepted: the id, the version, and an optional destination
		// file.
		if (args.length < 2 || args.length > 3) {

			System.err.println("Usage: ExportPkgManifestTool id version [destination]");
			System.err.println("Export the manifest of the specified content package to an XML");
			System.err.println("document. If a destination file is not given, the document is");
			System.err.println("written to standard output.");
			System.err.println("Example: ExportPkgManifestTool csr 2.3");
			System.exit(-1);
		}

		try {

			ExportPkgManifestTool tool = new ExportPkgManifestTool();

			// System.out is a PrintStream, which extends FilterOutputStream, so either destination
			// fits in this variable.
			FilterOutputStream out = System.out;

			if (args.length == 3) {

				File file = new File(args[2]);
				// Nothing in this method flushes or closes the buffered file stream.
				out = new BufferedOutputStream(new FileOutputStream(file));
			}

			tool.exportManifest(args[0], args[1], out);
		}
		catch (NoSuchPackageException e) {

			System.err.println("Error: The specified content package does not exist.");
			System.exit(-1);
		}
		catch (Throwable e) {

			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Exports the manifest for the specified package to the given stream.
	 * @param id the identifier of the package to export.
	 * @param version the version of the package to export.
	 * @param stream the stream to write the manifest to.
	 * @throws NoSuchPackageException if no such package exists.
	 * @throws IOException if a serialization error occured.
	 */
	public void exportManifest (final String id, final String version, final OutputStream stream)
			throws NoSuchPackageException, IOException {

		edu.cmu.oli.content.model.Package pkg = null;
		try {
			pkg = svc.getPackage(id, version);
		} catch (RemoteException e) {
			// Remote failures are rethrown unchecked, so callers see only the declared
			// NoSuchPackageException and IOException.
			throw new RuntimeException(e);
		}

		// The package returned by the service is written to the given stream; this method leaves
		// the stream open.
		PackageWriter.packageToStream(pkg, stream);
	}

	/**
	 * Creates a new content repository tool using the default content service
	 * factory instance.
	 * @throws ContentServiceException on service creation error.
	 */
	public ExportPkgManifestTool () throws ContentServiceException {

		try {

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
