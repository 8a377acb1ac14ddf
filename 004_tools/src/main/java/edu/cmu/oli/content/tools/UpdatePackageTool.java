/*
 * Replaces an existing content package with the contents of a ZIP archive named on the command
 * line, once the user has logged in and been authorized. main begins a JTA transaction with an
 * extended timeout, reads credentials from the console and authenticates, then reads the package
 * id and version from the root element of the archive's package.xml manifest. These identify the
 * existing package, whose info supplies the GUID for the authorization check and the summary shown
 * for a y/n confirmation. The repository service then performs the update and the transaction is
 * committed. Every failure goes through rollbackAndExit, which never returns, so later steps can
 * rely on values checked earlier.
 */
package edu.cmu.oli.content.tools;

import com.beginmind.login.PasswordCredentials;
import com.beginmind.login.model.LoginSession;
import com.beginmind.login.service.InvalidCredentialsException;
import com.beginmind.login.service.LoginService;
import com.beginmind.login.service.LoginServiceFactory;
import com.beginmind.login.service.SuspendedUserException;
import com.beginmind.login.service.UserNotFoundException;

import edu.cmu.oli.authorization.service.AuthorizationServiceFactory;
import edu.cmu.oli.content.interfaces._ContentService;
import edu.cmu.oli.content.model.PackageInfo;
import edu.cmu.oli.content.model.manifest.InvalidManifestException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.IncompatibleUpdateException;
import edu.cmu.oli.content.service.NoSuchPackageException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Simple console application for updating existing content packages.
 */
public final class UpdatePackageTool {


  /**
   * A transaction timeout, in seconds.
   */
  private static final int _TRANSACTION_TIMEOUT = 2700;

  /**
   * Name of external authentication domain.
   */
  private static final String _AUTH_DOMAIN = "external";

  /**
   * Name of the authorization action required to update a package.
   */
  private static final String _UPDATE_ACTION = "edit";

  /**
   * Relative path and/or URL to content package manifest in content archive.
   */
  private static final String _PKG_MNFST_HREF = "package.xml";


  /**
   * Class constructor.
   */
  private UpdatePackageTool() {}


  /**
   * Expects exactly one argument, the archive path, which is used both to read the manifest here
   * and to pass to the repository update.
   */
  public static void main(String[] args) {

    // check for parameters
    if (args.length != 1) {
      displayUsage();
      System.exit(1);
    }

    // display version info
    System.out.println();
    System.out.println("UpdatePackageTool version 1.0");
    System.out.println("Copyright 2006 Example Institute");
    System.out.println();

    // begin transaction
    UserTransaction tx = null;
    try {

      tx = (UserTransaction) (new InitialContext()
          .lookup("java:/UserTransaction"));
      // 2700 seconds, or forty-five minutes, is set before begin so that it applies to this
      // transaction.
      tx.setTransactionTimeout(_TRANSACTION_TIMEOUT);
      tx.begin();

      // get authenticating user
      final String user;
      String pass;
      // This reader is used only for the later y/n confirmation; credentials come from
      // System.console() instead.
      final BufferedReader in = new BufferedReader(
          new InputStreamReader(System.in));

      user = System.console().readLine("Account ID: ");
      char[] cpass = System.console()
                .readPassword("Password: ");
      // readPassword returns null at end of input, in which case an empty password is sent rather
      // than null.
      pass = cpass == null ? "" : String.valueOf(cpass);

      System.out.println();

      // authenticate
      final LoginService lgnSvc = LoginServiceFactory.
          getInstance().getLoginService();
      final PasswordCredentials creds = new PasswordCredentials(
          _AUTH_DOMAIN, user, pass);
      // This stays null only if authenticate throws, and each catch below exits the JVM, so the
      // owner lookup runs only with a session.
      LoginSession lgnSess = null;
      try {
        lgnSess = lgnSvc.authenticate(creds, UpdatePackageTool.class.
                                      getName());
      } catch (UserNotFoundException unfe) {

        // An unknown account and a wrong password print the same message, so the output does not
        // show which one failed.
        System.err.println("ERROR: Invalid account ID and/or password.");
        rollbackAndExit(tx);

      } catch (InvalidCredentialsException ice) {

        System.err.println("ERROR: Invalid account ID and/or password.");
        rollbackAndExit(tx);

      } catch (SuspendedUserException sue) {

        System.err.println("ERROR: Your account has been suspended.");
        rollbackAndExit(tx);

      }
      // The authorization check uses the system user id from the session, not the typed account
      // ID.
      final String owner = lgnSess.getSystemUser().getUserId();

      // clear fields for good measure
      cpass = null;
      pass = null;

      // open archive
      final File archive = new File(args[0]);
      // canRead is false both for a missing file and for an unreadable one, which is why the
      // message covers both.
      if (!archive.canRead()) {

        System.err.println("ERROR: File does not exist or could not be accessed.");
        rollbackAndExit(tx);

      }

      // get package identity
      final String pkgId;
      final String pkgVer;
      // Declared outside the inner try so the finally can close it; it stays null if the ZipFile
      // constructor throws.
      ZipFile zip = null;
      try {

        zip = new ZipFile(archive);
        // The manifest must be at the archive root under the exact name package.xml; a copy inside
        // a subdirectory is not found.
        final ZipEntry entry = zip.getEntry(_PKG_MNFST_HREF);
        if (entry == null) {

          System.err.println("ERROR: Archive does not contain content package manifest.");
          rollbackAndExit(tx);

        }

        // parse package manifest
        Document doc = null;
        try {

          // SAXBuilder(true) validates against the DTD the manifest declares, so a well-formed but
          // invalid manifest also fails here.
          doc = (new SAXBuilder(true)).build(
              zip.getInputStream(entry));

        } catch (JDOMException jde) {

          System.err.println("ERROR: Error while parsing content package manifest.");
          System.err.println(jde.getMessage());
          // rollbackAndExit ends the JVM, so doc is never used while it is still null.
          rollbackAndExit(tx);

        }

        // get identifying attributes
        final Element pkg = doc.getRootElement();
        // For example, a root element named "manifest" is rejected even if it carries id and
        // version.
        if (!"package".equals(pkg.getName())) {

          System.err.println("ERROR: Invalid content package manifest.");
          rollbackAndExit(tx);

        }
        pkgId = pkg.getAttributeValue("id");
        pkgVer = pkg.getAttributeValue("version");
        // Both attributes are required because together they key the lookup of the existing
        // package.
        if (pkgId == null || pkgVer == null) {

          System.err.println("ERROR: Invalid content package manifest.");
          rollbackAndExit(tx);

        }

      } finally {

        // This closes the archive on the normal path and when an exception is thrown; a
        // rollbackAndExit inside the try ends the JVM without reaching here.
        if (zip != null) {
          zip.close();
        }

      }

      // check for existence
      final ContentServiceFactory factory
          = ContentServiceFactory.getDefaultInstance();
      // This comes from the same factory that later supplies the repository service for the
      // update.
      final _ContentService svc
          = factory.getContentServiceHome().create();

      PackageInfo info;
      try {
        info = svc.getPackageInfo(pkgId, pkgVer);
      } catch (NoSuchPackageException nspe) {

        System.err.println("ERROR: Content package does not exist.");
        rollbackAndExit(tx);
        // The return lets the compiler see info as definitely assigned; rollbackAndExit has
        // already exited.
        return;

      }

      // check for authorization to update specified package
      final String rid = info.getGuid();
      // Authorization is checked for the session's user id, the "edit" action and the GUID of the
      // existing package version.
      if (!AuthorizationServiceFactory.getInstance().
          getAuthorizationServiceHome().create()
          .isAuthorized(owner, _UPDATE_ACTION, rid)) {

        System.err.println("ERROR: You are not authorized to update this content package.");
        rollbackAndExit(tx);

      }

      // confirm action
      System.out.println("The following content package will be updated: ");
      System.out.println("            ID: " + info.getId());
      System.out.println("       Version: " + info.getVersion());
      System.out.println("         Title: " + info.getTitle());
      System.out.println("  Date Created: " + info.getDateCreated().toString());
      // The Last Updated line is left out when no update date is recorded.
      if (info.getDateUpdated() != null) {
        System.out.println("  Last Updated: " + info.getDateUpdated().toString());
      }
      String cont;
      do {

        System.out.println();
        System.out.print("Is this correct (y/n)? ");
        // Input is lowercased, so "Y" and "N" are accepted; any other answer, including "yes",
        // repeats the prompt.
        cont = in.readLine().toLowerCase();

      } while (!("y".equals(cont) || "n".equals(cont)));
      System.out.println();
      // Declining logs out and commits with nothing changed, then exits with status 1, the same
      // status as the failure paths.
      if ("n".equals(cont)) {

        System.err.println("Aborted. Content package is unchanged.");
        System.out.println();

        // remove authentication
        lgnSvc.logout(lgnSess);

        // commit
        tx.commit();

        // terminate
        System.exit(1);

      }

      // update content package
      System.out.print("Please wait while the content package is updated...\t");
      try {

        // The archive is passed again by its command-line path, so it must be readable at that
        // path by the repository service as well.
        factory.getRepositoryServiceHome().create().updatePackage(
            new File(args[0]));

      } catch (FileNotFoundException fnfe) {

        System.out.println("ERROR");
        System.out.println();
        System.err.println("ERROR: File does not exist or could not be accessed.");
        rollbackAndExit(tx);

      } catch (InvalidManifestException ime) {

        System.out.println("ERROR");
        System.out.println();
        System.err.println("ERROR: File does not contain a valid content package manifest.");
        rollbackAndExit(tx);

      } catch (NoSuchPackageException nspke) {

        System.out.println("ERROR");
        System.out.println();
        System.err.println("ERROR: Content package does not exist.");
        rollbackAndExit(tx);

      } catch (IncompatibleUpdateException iue) {

        System.out.println("ERROR");
        System.out.println();
        System.err.println("ERROR: Update is not compatible with existing content.");
        System.err.println(iue.getMessage());
        rollbackAndExit(tx);

      } catch (Throwable t) {

        System.out.println("ERROR");
        System.out.println();
        System.err.println("ERROR: Fatal error while updating content package.");
        t.printStackTrace();
        rollbackAndExit(tx);

      }
      System.out.println("DONE");
      System.out.println();

      // commit and remove authentication
      tx.commit();
      try {
        lgnSvc.logout(lgnSess);
      } catch (Throwable t) {

        System.err.println("ERROR:logging out while updating content package.");
        t.printStackTrace();

      }

    } catch (Throwable t) {

      // This catches anything not handled above, such as JNDI, bean creation, I/O or commit
      // failures, and rolls back.
      System.err.println("ERROR: Fatal error while updating content package.");
      t.printStackTrace();
      rollbackAndExit(tx);

    }

    // display success message
    System.out.println("Content package updated successfully.");
    System.out.println();

  }


  /**
   * Rolls back when a transaction exists and always terminates with status 1. A rollback failure
   * is printed but does not change the exit, and because the method never returns, callers treat
   * the call as the end of their path.
   */
  private static void rollbackAndExit(UserTransaction tx) {
    try {
      if (tx != null) {
        tx.rollback();
      }
    } catch (Throwable t) {
      System.err.println("ERROR: Unable to rollback transaction!");
      t.printStackTrace();
    }
    System.exit(1);
  }


  /**
   * Helper method for displaying usage information.
   */
  private static void displayUsage() {
    System.err.println("Usage: UpdatePackageTool file");
    System.err.println(
        "Updates a content package from the specified archive. File ");
    System.err.println(
        "must be a valid ZIP archive, accessible by the application ");
    System.err.println(
        "server. It should contain an OLI content package with the ");
    System.err.println(
        "ID and version of the existing content package to be updated.");
    System.err.println(
        "Example: UpdatePackageTool /oli/public/logic-3.0.zip");
  }


}
