package edu.cmu.oli.content.service;

import edu.cmu.oli.content.model.ItemNode;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.manifest.InvalidManifestException;
import edu.cmu.oli.content.tools.builder.ContentToolsConfig;
import edu.cmu.oli.content.util._SyncPackageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.tools.ant.BuildException;

/**
 * The storage of the content repository, shared by the content and repository service beans.
 * Packages and organizations are stored whole, serialized, in the repository database (the data
 * source {@code java:comp/env/jdbc/ContentDS}, used in the caller's transaction) beside the
 * columns they are looked up by; a package's files are kept in its folder, named by its guid,
 * of the web-content folder under the repository folder (the system property
 * {@code oli.repository.dir}, by default {@code ./repository}), and a standalone resource's files
 * in its folder, named by its guid. A key of a package, resource or organization is its guid or
 * its id; without a version, the latest one inserted is meant.
 */
final class ContentStore {

    static final String PACKAGES = "content_package";

    static final String ORGANIZATIONS = "content_organization";

    /**
     * The query of the stored objects of a table, to which {@link #load} adds a condition.
     */
    static final String SELECT = "SELECT data, expiration FROM ";

    /**
     * The condition that selects the objects that have not expired.
     */
    static final String VISIBLE = " WHERE expiration IS NULL OR expiration > CURRENT_TIMESTAMP";

    /**
     * The configuration of the content service, shared by all beans; loaded when first needed.
     */
    private static ContentToolsConfig config = null;

    private final DataSource ds;

    private final File webContentDir;

    /**
     * Looks up the repository database.
     *
     * @throws EJBException if the data source is not bound.
     */
    ContentStore() {
        try {
            InitialContext ctx = new InitialContext();
            try {
                this.ds = (DataSource) ctx.lookup("java:comp/env/jdbc/ContentDS");
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new EJBException("The repository database is not available", e);
        }
        this.webContentDir = new File(System.getProperty("oli.repository.dir", "./repository"), "webcontent")
                .toPath().toAbsolutePath().normalize().toFile();
    }

    /**
     * @return the folder that holds one folder of files per package.
     */
    File getWebContentDir() {
        return webContentDir;
    }

    /**
     * Returns the configuration, loading it from its default location the first time.
     *
     * @throws EJBException if it cannot be loaded.
     */
    static synchronized ContentToolsConfig getConfig() {
        if (config == null) {
            try {
                configure(getDefaultConfigFile());
            } catch (ContentServiceException e) {
                throw new EJBException(e);
            }
        }
        return config;
    }

    /**
     * @return the file named by the system property {@code oli.content.service.config}, else the
     *         {@code oli-content-service.conf} shipped on the class path; shipped in a jar, it is
     *         copied with the log4j file beside it to a temporary folder.
     */
    static File getDefaultConfigFile() {
        String path = System.getProperty("oli.content.service.config");
        if (path != null) {
            return new File(path);
        }
        URL url = ContentStore.class.getResource("/oli-content-service.conf");
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI());
            }
            File dir = Files.createTempDirectory("oli-content-service").toFile();
            dir.deleteOnExit();
            for (String name : new String[] {"oli-content-service.conf", "oli-content-service-log4j.properties"}) {
                File copy = new File(dir, name);
                try (InputStream in = ContentStore.class.getResourceAsStream("/" + name)) {
                    Files.copy(in, copy.toPath());
                }
                copy.deleteOnExit();
            }
            return new File(dir, "oli-content-service.conf");
        } catch (URISyntaxException | IOException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Loads the configuration from the specified file; its log4j configuration file is found
     * relative to the file's folder.
     *
     * @throws ContentServiceException if the file cannot be loaded.
     */
    static synchronized void configure(File configFile) throws ContentServiceException {
        try {
            config = new ContentToolsConfig(configFile.getAbsoluteFile().getParentFile(), configFile);
        } catch (BuildException e) {
            throw new ContentServiceException(e.getMessage(), e);
        }
    }

    /**
     * Opens a ZIP archive.
     *
     * @throws FileNotFoundException if the archive does not exist.
     */
    static ZipFile openZip(File source) throws FileNotFoundException {
        if (!source.isFile()) {
            throw new FileNotFoundException("Archive not found: file=" + source);
        }
        try {
            return new ZipFile(source);
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Opens the manifest of a ZIP archive.
     *
     * @throws InvalidManifestException if the archive has no such entry.
     */
    static InputStream openManifest(ZipFile zip, String href) throws IOException {
        ZipEntry entry = zip.getEntry(href);
        if (entry == null) {
            throw new InvalidManifestException("Archive does not contain a manifest: manifest=" + href);
        }
        return zip.getInputStream(entry);
    }

    /**
     * Returns the resource of a package with the specified key, or {@code null}.
     */
    static Resource getResource(edu.cmu.oli.content.model.Package pkg, String rsrcKey) {
        for (Resource rsrc : pkg.getResources()) {
            if (rsrcKey.equals(rsrc.getGuid()) || rsrcKey.equals(rsrc.getId())) {
                return rsrc;
            }
        }
        return null;
    }

    /**
     * Returns the guid of the package or organization with the specified key and version.
     *
     * @param table {@link #PACKAGES} or {@link #ORGANIZATIONS}.
     * @param version the version, or {@code null} for the latest one.
     * @return the guid, or {@code null} if there is none.
     */
    String getGuid(String table, String key, String version) {
        if (version == null) {
            return queryString("SELECT guid FROM " + table + " WHERE guid = ? OR id = ?"
                    + " ORDER BY date_created DESC LIMIT 1", key, key);
        }
        return queryString("SELECT guid FROM " + table + " WHERE (guid = ? OR id = ?) AND version = ?",
                key, key, version);
    }

    /**
     * Returns the package or organization with the specified key and version, or {@code null}.
     *
     * @see #getGuid(String, String, String)
     */
    <T> T find(String table, String key, String version) {
        String guid = getGuid(table, key, version);
        return (guid == null) ? null : this.<T>load(SELECT + table + " WHERE guid = ?", guid).get(0);
    }

    /**
     * Returns the package of the resource with the specified key, or {@code null}.
     */
    edu.cmu.oli.content.model.Package findByResource(String rsrcKey) {
        List<edu.cmu.oli.content.model.Package> pkgs = load(SELECT + PACKAGES + " WHERE guid ="
                + " (SELECT r.package_guid FROM content_resource r JOIN content_package p"
                + " ON p.guid = r.package_guid WHERE r.guid = ? OR r.id = ?"
                + " ORDER BY p.date_created DESC LIMIT 1)", rsrcKey, rsrcKey);
        return pkgs.isEmpty() ? null : pkgs.get(0);
    }

    /**
     * Returns the packages, organizations or standalone resources that a query selects. Its first
     * columns must be the stored object and its expiration date, which a returned package or
     * organization takes.
     */
    @SuppressWarnings("unchecked")
    <T> List<T> load(String sql, Object... params) {
        List<T> found = new ArrayList<T>();
        try (Connection con = ds.getConnection();
                PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object obj = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1))).readObject();
                Timestamp expiration = rs.getTimestamp(2);
                Date date = (expiration == null) ? null : new Date(expiration.getTime());
                if (obj instanceof Organization) {
                    ((Organization) obj).setExpiration(date);
                } else if (obj instanceof edu.cmu.oli.content.model.Package) {
                    ((edu.cmu.oli.content.model.Package) obj).setExpiration(date);
                }
                found.add((T) obj);
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            throw new EJBException(e);
        }
        return found;
    }

    /**
     * Returns the first column of the first row that a query selects, or {@code null}.
     */
    String queryString(String sql, Object... params) {
        try (Connection con = ds.getConnection();
                PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Runs an insert, update or delete.
     */
    void update(String sql, Object... params) {
        try (Connection con = ds.getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Stores a new package or organization.
     *
     * @param table {@link #PACKAGES} or {@link #ORGANIZATIONS}.
     */
    void insert(String table, String guid, String id, String version, Date created, Object obj) {
        update("INSERT INTO " + table + " (guid, id, version, date_created, data) VALUES (?, ?, ?, ?, ?)",
                guid, id, version, new Timestamp(created.getTime()), serialize(obj));
    }

    /**
     * Gives each resource of the package that has no guid one, with its creation date: those of
     * the resource of the same id in the stored package it replaces, else new ones; and gives the
     * resources' edges and dependencies that have none a new guid.
     *
     * @param stored the stored package, or {@code null} for a new one.
     */
    static void assignGuids(edu.cmu.oli.content.model.Package pkg, edu.cmu.oli.content.model.Package stored, Date now) {
        for (Resource rsrc : pkg.getResources()) {
            if (rsrc.getGuid() == null) {
                Resource old = (stored == null) ? null : stored.getResource(rsrc.getId());
                rsrc.setGuid((old == null) ? _SyncPackageUtil.generateGUID(rsrc) : old.getGuid());
                rsrc.setDateCreated((old == null) ? now : old.getDateCreated());
            }
            rsrc.setPackageGuid(pkg.getGuid());
            for (ResourceEdge edge : rsrc.getEdges()) {
                if (edge.getGuid() == null) {
                    edge.setGuid(_SyncPackageUtil.generateGUID(edge));
                }
            }
            for (ResourceDependency dep : rsrc.getDependencies()) {
                if (dep.getGuid() == null) {
                    dep.setGuid(_SyncPackageUtil.generateGUID(dep));
                }
            }
        }
    }

    /**
     * @return the serialized form of an object, as the data column of a table holds it.
     */
    static byte[] serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new EJBException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the first column of every row that a query selects.
     */
    List<String> queryStrings(String sql, Object... params) {
        List<String> found = new ArrayList<String>();
        try (Connection con = ds.getConnection();
                PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                found.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new EJBException(e);
        }
        return found;
    }

    /**
     * Returns the node of the item of a stored organization with the specified guid, or
     * {@code null}.
     */
    ItemNode findItemNode(String itemGuid) {
        String orgGuid = queryString("SELECT organization_guid FROM content_item WHERE guid = ?", itemGuid);
        Organization org = (orgGuid == null) ? null : this.<Organization>find(ORGANIZATIONS, orgGuid, null);
        if (org != null) {
            for (Iterator i = org.memberNodes(); i.hasNext();) {
                ItemNode node = (ItemNode) i.next();
                if (itemGuid.equals(node.getItemGuid())) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Returns the standalone resource with the specified key, or {@code null}.
     */
    Resource findStandalone(String rsrcKey) {
        List<Resource> rsrcs = load("SELECT data, NULL FROM content_standalone_resource WHERE guid = ? OR id = ?",
                rsrcKey, rsrcKey);
        return rsrcs.isEmpty() ? null : rsrcs.get(0);
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
