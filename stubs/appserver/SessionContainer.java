/*
 * Stand-in for the application server's session bean container (the host, which is not
 * rebuilt). A home's create() makes an instance of the bean class and hands out the remote or
 * local interface that create() returns; each business method runs the bean's method of the same
 * signature in the caller's transaction, if the thread has one (an unchecked failure then marks it
 * for rollback), else in a transaction of its own that it commits, or rolls back on any failure.
 * A remote interface reports an unchecked failure as a RemoteException.
 */
package appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.ejb.CreateException;
import javax.transaction.Status;

final class SessionContainer {

	private SessionContainer() {
	}

	static Object home(Class<?> homeInterface, Class<?> beanClass) {
		return Proxy.newProxyInstance(SessionContainer.class.getClassLoader(), new Class<?>[] {homeInterface},
				(proxy, method, args) -> {
			if (!"create".equals(method.getName())) {
				throw new UnsupportedOperationException(method.getName());
			}
			Object bean;
			try {
				bean = beanClass.getConstructor().newInstance();
			} catch (InvocationTargetException e) {
				throw (CreateException) new CreateException(e.getCause().toString()).initCause(e.getCause());
			}
			return Proxy.newProxyInstance(SessionContainer.class.getClassLoader(),
					new Class<?>[] {method.getReturnType()}, (p, m, a) -> invoke(bean, m, a));
		});
	}

	private static Object invoke(Object bean, Method method, Object[] args) throws Throwable {
		Method target = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
		ThreadTransaction tx = ThreadTransaction.INSTANCE;
		boolean own = tx.getStatus() == Status.STATUS_NO_TRANSACTION;
		if (own) {
			tx.begin();
		}
		Object result;
		try {
			result = target.invoke(bean, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (own) {
				tx.rollback();
			} else if (!(cause instanceof Exception) || cause instanceof RuntimeException) {
				tx.setRollbackOnly();
			}
			if (cause instanceof RuntimeException
					&& Arrays.asList(method.getExceptionTypes()).contains(RemoteException.class)) {
				throw new RemoteException(cause.toString(), cause);
			}
			throw cause;
		}
		if (own) {
			tx.commit();
		}
		return result;
	}
}
