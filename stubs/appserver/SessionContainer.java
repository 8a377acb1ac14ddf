/*
 * Stand-in for the application server's session bean container (the host, which is not
 * rebuilt). A home's create() makes an instance of the bean class and hands out the remote or
 * local interface that create() returns; each business method runs the bean's method of the same
 * signature in the caller's transaction, if the thread has one (an unchecked failure then marks it
 * for rollback), else in a transaction of its own that it commits, or rolls back on any failure.
 * A remote interface reports an unchecked failure that it does not declare as a RemoteException.
 * A home's findXxx(...) serves an entity bean: the bean's ejbFindXxx(...) gives the primary key,
 * and the local interface that the finder returns runs the methods of a bean instance whose
 * EntityContext gives that key (set through setEntityContext), in the same transactions.
 */
package appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.ejb.CreateException;
import javax.ejb.EntityContext;
import javax.transaction.Status;

final class SessionContainer {

	private SessionContainer() {
	}

	static Object home(Class<?> homeInterface, Class<?> beanClass) {
		return Proxy.newProxyInstance(SessionContainer.class.getClassLoader(), new Class<?>[] {homeInterface},
				(proxy, method, args) -> {
			Object bean;
			try {
				bean = beanClass.getConstructor().newInstance();
			} catch (InvocationTargetException e) {
				throw (CreateException) new CreateException(e.getCause().toString()).initCause(e.getCause());
			}
			if (method.getName().startsWith("find")) {
				Object key = invoke(bean, "ejbF" + method.getName().substring(1), method, args);
				bean = beanClass.getConstructor().newInstance();
				bean.getClass().getMethod("setEntityContext", EntityContext.class).invoke(bean,
						Proxy.newProxyInstance(SessionContainer.class.getClassLoader(),
								new Class<?>[] {EntityContext.class}, (p, m, a) -> {
					if (!"getPrimaryKey".equals(m.getName())) {
						throw new UnsupportedOperationException(m.getName());
					}
					return key;
				}));
			} else if (!"create".equals(method.getName())) {
				throw new UnsupportedOperationException(method.getName());
			}
			Object target = bean;
			return Proxy.newProxyInstance(SessionContainer.class.getClassLoader(),
					new Class<?>[] {method.getReturnType()}, (p, m, a) -> invoke(target, m.getName(), m, a));
		});
	}

	private static Object invoke(Object bean, String name, Method method, Object[] args) throws Throwable {
		Method target = bean.getClass().getMethod(name, method.getParameterTypes());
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
			// In a transaction of its own, every failure rolls back here, checked exceptions too.
			// In EJB, a checked application exception lets a container-started transaction commit
			// unless marked for rollback.
			if (own) {
				tx.rollback();
			} else if (!(cause instanceof Exception) || cause instanceof RuntimeException) {
				tx.setRollbackOnly();
			}
			if (cause instanceof RuntimeException
					&& Arrays.asList(method.getExceptionTypes()).contains(RemoteException.class)
					&& Arrays.stream(method.getExceptionTypes()).noneMatch(type -> type.isInstance(cause))) {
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
