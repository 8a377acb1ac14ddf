/*
 * Stand-in for the application server's naming service (the host, which is not rebuilt), chosen
 * by java.naming.factory.initial in jndi.properties. It serves java:/UserTransaction and every
 * name that the deployment settings (the other jndi.properties entries) give: a value starting
 * with "jdbc:" is a data source of that URL, a value "<home interface> <bean class>" is the home
 * of a session bean. ${name:default} in a value is the system property name, else default.
 */
package appserver;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class NamingContextFactory implements InitialContextFactory {

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}:]*)(?::([^}]*))?\\}");

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(NamingContextFactory.class.getClassLoader(),
				new Class<?>[] {Context.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "lookup":
				return lookup(args[0].toString(), environment);
			case "close":
				return null;
			default:
				throw new OperationNotSupportedException(method.getName());
			}
		});
	}

	private static Object lookup(String name, Hashtable<?, ?> env) throws NamingException {
		if ("java:/UserTransaction".equals(name)) {
			return ThreadTransaction.INSTANCE;
		}
		Object setting = env.get(name);
		if (setting == null) {
			throw new NameNotFoundException(name);
		}
		Matcher m = PROPERTY.matcher(setting.toString().trim());
		StringBuffer value = new StringBuffer();
		while (m.find()) {
			String dflt = m.group(2) == null ? "" : m.group(2);
			m.appendReplacement(value, Matcher.quoteReplacement(System.getProperty(m.group(1), dflt)));
		}
		m.appendTail(value);
		if (value.indexOf("jdbc:") == 0) {
			return ThreadTransaction.dataSource(value.toString());
		}
		String[] classes = value.toString().split("\\s+");
		try {
			if (classes.length == 2) {
				return SessionContainer.home(Class.forName(classes[0]), Class.forName(classes[1]));
			}
		} catch (ClassNotFoundException e) {
			NamingException ne = new NamingException("Class not found: " + name + "=" + value);
			ne.setRootCause(e);
			throw ne;
		}
		throw new NamingException("Neither a data source nor a session bean: " + name + "=" + value);
	}
}
