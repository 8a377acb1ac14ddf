/*
 * Removes one content package, named by id and version on the command line, through the remote
 * repository service inside a single JTA user transaction. main looks up the UserTransaction
 * through JNDI, sets its timeout before begin, then builds the tool, which creates a repository
 * service bean, and hands it the removal. On success the transaction is committed. Each failure
 * path prints a message, rolls back if a transaction was obtained and exits with status -1, so the
 * success lines run only after a commit.
 */
package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._RepositoryService;
import edu.cmu.oli.content.service.ContentDependencyException;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.NoSuchPackageException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

/**
 * Simple console application for removing existing content packages.
 */
public final class RemovePackageTool {


  /**
   * A transaction timeout, in seconds.
   */
  private static final int _TRANSACTION_TIMEOUT = 900;


  /**
   * Content repository service.
   */
  private final _RepositoryService svc;


  /**
   * Class constructor.
   */
  public RemovePackageTool() throws
                               ContentServiceException {

    // get service
    try {
      // The home lookup and create run once per tool instance, and the remote reference is kept in
      // svc for later removePackage calls.
      svc = ContentServiceFactory.getDefaultInstance()
          .getRepositoryServiceHome().create();
    } catch (CreateException ce) {
      // Both bean-creation failures are rethrown as ContentServiceException, so the constructor
      // has a single checked failure type; in main it lands in the Throwable handler.
      throw new ContentServiceException(ce);
    } catch (RemoteException re) {
      throw new ContentServiceException(re);
    }

  }


  /**
   * Missing packages and packages with dependents come back as their own checked exceptions, while
   * a remote failure is wrapped as unchecked.
   */
  public void removePackage(String id, String version)
      throws NoSuchPackageException, ContentDependencyException {

    // delegate to service
    try {
      svc.removePackage(id, version);
    } catch (RemoteException ioe) {
      // Wrapping keeps RemoteException out of the signature, and main reports it through its
      // generic Throwable branch with a rollback.
      throw new RuntimeException(ioe);
    }

  }


  /**
   * Methods that actually intiates the removal process.
   *
   * @param args the command-line arguments
   */
  public static void main(String[] args) {

    // Declared outside the try so every catch can roll back; it stays null if the JNDI lookup
    // fails, which the rollback null checks guard against.
    UserTransaction tx = null;

    // display usage if needed
    if (args.length != 2) {
      System.err.println("Usage: RemovePackageTool id version");
      System.err.println("Removes the specified content package from the content service.");
      System.err.println("An extended transaction timeout is used to allow large content");
      System.err.println("packages to be removed.");
      System.err.println("Example: RemovePackageTool csr 2.3");
      // A wrong argument count, for example only "csr", ends the run before any transaction is
      // looked up.
      System.exit(-1);
    }


    try {

      // begin transaction (needed to set timeout)
      tx = (UserTransaction) (new InitialContext().lookup("java:/UserTransaction"));
      // Set before begin because the JTA timeout applies to transactions started afterwards; 900
      // seconds gives fifteen minutes for large packages.
      tx.setTransactionTimeout(_TRANSACTION_TIMEOUT);
      tx.begin();

      // remove package
      new RemovePackageTool().removePackage(args[0], args[1]);

      // end transaction
      tx.commit();

    } catch (NoSuchPackageException nspke) {
      try {

        // output error
        System.err.println("Error: The specified content package does not exist.");

        // rollback
        if (tx != null) {
          tx.rollback();
        }

      } catch (Exception e) {
        System.err.println("Unable to rollback transaction: " + e);
        e.printStackTrace();
      }
      // The exit happens whether or not the rollback succeeded.
      System.exit(-1);
    } catch (ContentDependencyException cde) {
      try {

        // output error
        System.err.println("Error: Cannot remove package, there are dependent items.");

        // rollback
        if (tx != null) {
          tx.rollback();
        }

      } catch (Exception e) {
        System.err.println("Unable to rollback transaction: " + e);
        e.printStackTrace();
      }
      System.exit(-1);
    } catch (Throwable e) {
      try {

        // output error
        System.err.println("Error while removing contet package: " + e);

        // rollback
        if (tx != null) {
          tx.rollback();
        }

        // The stack trace is printed only after the rollback attempt, so if the rollback throws,
        // the rollback error is printed instead.
        e.printStackTrace();
      } catch (Exception rbe) {
        System.err.println("Unable to rollback transaction: " + rbe);
        rbe.printStackTrace();
      }
      System.exit(-1);
    }

    // success!
    System.out.println("Content package removed successfully.");
    System.out.println();

  }

}
