/*
 * Stand-in for the application server's transaction service (the host, which is not rebuilt):
 * the UserTransaction served as java:/UserTransaction, and its data sources. A transaction
 * belongs to the calling thread; each data source opens one connection in it, with auto-commit
 * off, that commit and rollback end and close. A transaction timeout is not kept.
 */
package appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public final class ThreadTransaction implements UserTransaction {

	static final ThreadTransaction INSTANCE = new ThreadTransaction();

	private static final ThreadLocal<Active> CURRENT = new ThreadLocal<Active>();

	private static final class Active {
		final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
		boolean rollbackOnly;
	}

	private ThreadTransaction() {
	}

	public void begin() throws NotSupportedException {
		if (CURRENT.get() != null) {
			throw new NotSupportedException("The thread already has a transaction");
		}
		CURRENT.set(new Active());
	}

	public void commit() throws RollbackException, SystemException {
		Active tx = active();
		if (tx.rollbackOnly) {
			rollback();
			throw new RollbackException("Marked for rollback");
		}
		end(true);
	}

	public void rollback() throws SystemException {
		active();
		end(false);
	}

	public void setRollbackOnly() {
		active().rollbackOnly = true;
	}

	public int getStatus() {
		Active tx = CURRENT.get();
		if (tx == null) {
			return Status.STATUS_NO_TRANSACTION;
		}
		return tx.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
	}

	/**
	 * In JTA, this sets the timeout of transactions begun afterwards. Here the value has no
	 * effect.
	 */
	public void setTransactionTimeout(int seconds) {
	}

	private static Active active() {
		Active tx = CURRENT.get();
		if (tx == null) {
			throw new IllegalStateException("The thread has no transaction");
		}
		return tx;
	}

	/** Commits or rolls back every connection of the thread's transaction and closes them. */
	private static void end(boolean commit) throws SystemException {
		Active tx = CURRENT.get();
		CURRENT.remove();
		SQLException failure = null;
		for (Connection c : tx.connections.values()) {
			try {
				try {
					if (commit && failure == null) {
						c.commit();
					} else {
						c.rollback();
					}
				} finally {
					c.close();
				}
			} catch (SQLException e) {
				failure = (failure == null) ? e : failure;
			}
		}
		if (failure != null) {
			throw (SystemException) new SystemException(failure.toString()).initCause(failure);
		}
	}

	/**
	 * A data source of the given URL: in a transaction, its connection there (whose close does
	 * nothing), else a new connection.
	 */
	static DataSource dataSource(String url) {
		return (DataSource) Proxy.newProxyInstance(ThreadTransaction.class.getClassLoader(),
				new Class<?>[] {DataSource.class}, (proxy, method, args) -> {
			if (!"getConnection".equals(method.getName()) || args != null) {
				throw new UnsupportedOperationException(method.getName());
			}
			Active tx = CURRENT.get();
			if (tx == null) {
				return DriverManager.getConnection(url);
			}
			Connection c = tx.connections.get(url);
			if (c == null) {
				c = DriverManager.getConnection(url);
				c.setAutoCommit(false);
				tx.connections.put(url, c);
			}
			Connection enlisted = c;
			return Proxy.newProxyInstance(ThreadTransaction.class.getClassLoader(),
					new Class<?>[] {Connection.class}, (p, m, a) -> {
				if ("close".equals(m.getName())) {
					return null;
				}
				try {
					return m.invoke(enlisted, a);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
		});
	}
}
