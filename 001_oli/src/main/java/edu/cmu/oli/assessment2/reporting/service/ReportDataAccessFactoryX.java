package edu.cmu.oli.assessment2.reporting.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Hands out remote reporting services found through a JNDI naming context; the context is fixed at
 * construction and every lookup goes through it.
 */
public class ReportDataAccessFactoryX {
    
    /**
     * JNDI name under which the reporting data access service is bound in the naming context.
     */
    public static final String REPORT_DATA_ACCESS = "edu/cmu/oli/assessment2/reporting/data/ReportDataAccess";
    
    /**
     * Shared factory built lazily by getDefaultInstance; access is not synchronized.
     */
    private static ReportDataAccessFactoryX instance;

    private final Context context;
    
    /**
     * Creates a factory for remote reporting services using
     * the default naming context.
     * 
     * @throws NamingException if no default naming context
     * can be established.
     */
    public ReportDataAccessFactoryX() throws NamingException {
        this.context = new InitialContext();
    }
    
    /**
     * Creates a factory for remote reporting services using
     * the given naming context.
     * 
     * @param context the naming context
     * @throws NullPointerException if <code>context</code> is null.
     */
    public ReportDataAccessFactoryX(Context context) {
        if (context == null) {
            throw new NullPointerException("'context' cannot be null");
        }
        this.context = context;
    }
    
    /**
     * Creates a factory for remote reporting services using
     * the given JNDI environment properties.
     * 
     * @param environment the environment properties
     * @throws NamingException if no naming context can be
     * established from the given environment.
     */
    public ReportDataAccessFactoryX(Properties environment) throws NamingException {
        if (environment == null) {
            throw new NullPointerException("'environment' cannot be null");
        }
        this.context = new InitialContext(environment);
    }
    
    /**
     * Creates a factory for remote reporting services using
     * JNDI environment properties read from a property file
     * indicated by the given system property.
     * 
     * @param propertyName the system property
     * @throws NullPointerException if <code>propertyName</code> is null.
     * @throws NamingException if no naming context can be
     * established from the properties indicated by the system property.
     * @throws IllegalArgumentException if the system property is undefined
     */
    public ReportDataAccessFactoryX(String propertyName) throws IOException, NamingException {
        if (propertyName == null) {
            throw new NullPointerException("'propertyName' cannot be null");
        }
        // The system property holds a path to a JNDI properties file, not the properties
        // themselves.
        String systemProperty = System.getProperty(propertyName);
        if (systemProperty == null) {
            throw new IllegalArgumentException("property does not exist: " + propertyName);
        }
        this.context = configure(new File(systemProperty));
    }
    
    /**
     * Creates a factory for remote reporting services using
     * JNDI environment properties read from the given property
     * file.
     * 
     * @param propertyFile the property file
     * @throws NullPointerException if <code>propertyFile</code> is null.
     * @throws NamingException if no naming context can be
     * established from the properties indicated in the configuration file.
     * @throws IOException if the configuration file cannot be read.
     */
    public ReportDataAccessFactoryX(File propertyFile) throws IOException, NamingException {
        if (propertyFile == null) {
            throw new NullPointerException("'propertyFile' cannot be null");
        }
        this.context = configure(propertyFile);
    }
    
    /**
     * Loads JNDI environment properties from the file and builds a context from them; the stream
     * is closed even when loading fails.
     */
    private static Context configure(File propertyFile) throws IOException, NamingException {
        Properties env = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(propertyFile);
            env.load(in);
        } finally {
            if (in != null) {
                in.close();
                in = null;
            }
        }
        return new InitialContext(env);
    }
    
    /**
     * Built on first call from the file named by system property "oli.dashboard.client.config";
     * throws IllegalArgumentException while that property is unset, and later calls reuse the
     * first instance.
     */
    public static ReportDataAccessFactoryX getDefaultInstance() throws IOException, NamingException {
        if (instance == null) {
            instance = new ReportDataAccessFactoryX("oli.dashboard.client.config");
        }
        return instance;
    }
    
    /**
     * Each call performs a fresh naming lookup; nothing is cached here.
     */
    public ReportDataAccessX getReportDataAccess() throws NamingException {
        return lookup(REPORT_DATA_ACCESS, ReportDataAccessX.class);
    }
    
    /**
     * Throws ClassCastException if the bound object is not of the requested type.
     */
    private <T> T lookup(String name, Class<? extends T> clazz) throws NamingException {
        return clazz.cast(context.lookup(name));
    }
}
