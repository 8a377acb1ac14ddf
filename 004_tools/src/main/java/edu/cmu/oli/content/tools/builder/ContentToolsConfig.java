package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.service.ContentServiceException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The configuration for content tools, which allows certain common settings to
 * be set. A configuration is established using an XML file.
 * 
 */
public final class ContentToolsConfig {

    /**
     * The name of the package manifest file.
     */
    private static final String _PKG_MNFST_HREF = "package.xml";

    /**
     * The name of the organization manifest file.
     */
    private static final String _ORG_MNFST_HREF = "organization.xml";

    /**
     * The name of the deployment descriptor file.
     */
    private static final String _DEPLOY_DSCRPTR_HREF = "deploy.xml";

    /**
     * The default for generating namespaces for resources. This option is
     * turned on by default.
     */
    private boolean appendNamespace = true;

    /**
     * The default for caching XML grammars. By default we do not cache
     * grammars, so this option is turned off.
     */
    private boolean cacheXMLGrammars = false;

    /**
     * The default for reusing an XML parser. By default we do not reuse an XML
     * parser, so this option is turned off.
     */
    private boolean reuseXMLParser = false;

    /**
     * The default for collating files. By default we collate files.
     */
    private boolean collateFiles = true;

    /**
     * The default for ignoring empty files. By default we ignore empty files.
     */
    private boolean ignoreEmptyFiles = true;

    /**
     * The default for namespacing resource identifiers. By default we namespace
     * resources.
     */
    private boolean namespaceResources = true;

    /**
     * The rule for expanding links. By default links are expanded
     * heuristically.
     */
    private LinkExpansionRule linkExpansionRule = LinkExpansionRule.HEURISTIC;

    /**
     * The resource type resolver where we register resource types.
     */
    private ResourceTypeResolver rsrcTypeRslvr;

    /**
     * The resource builder class names mapped by resource type identifiers.
     */
    private Map<String, String> rsrcBuilders;

    /**
     * The capabilities by resource type.
     */
    private Map<String, Capabilities> capabilitiesByType;

    /**
     * The set of image MIME types.
     */
    private Set<String> imageMimeTypes;

    /**
     * The default MIME type to use for unmapped file extensions.
     */
    private String defaultMimeType;

    /**
     * The map of MIME types by file extensions.
     */
    private Map<String, String> mimeTypeMap;

    /**
     * The logger.
     */
    private final Logger log = Logger.getLogger(ContentToolsConfig.class);

    /**
     * The base directory for resolving the log4j configuration file from a
     * relative path.
     */
    private File base;
    
    
    
    
    // constructor
    /**
	 * Creates a builder configuration using the specified file.
	 * 
	 * @param configFile
	 *            the configuration file
	 * 
	 * @throws BuildException
	 *             if error configuring builder
	 */
	public ContentToolsConfig(File configFile) throws BuildException {
		// Without a base directory, the log4j file path in the configuration is resolved against
		// the process working directory.
		reconfigure(configFile);
	}

	
	
	
	
    /**
     * Creates a builder configuration using the specified base directory and
     * configuration file.
     * 
     * @param base
     *            the base directory
     * @param configFile
     *            the configuration file
     * 
     * @throws BuildException
     *             if error configuring builder
     */
    public ContentToolsConfig(File base, File configFile) throws BuildException {
        // This must be set before reconfigure, because parseConfiguration reads base to resolve
        // the log4j file path.
        this.base = base;
        reconfigure(configFile);
    }
    
    
    
    
    
    // instance methods
    /**
     * Returns the name of the package manifest file.
     * 
     * @return the package manifest file
     */
    public String getPackageManifestHref() {
        return _PKG_MNFST_HREF;
    }

    /**
     * Returns the name of the organization manifest file.
     * 
     * @return the organization manifest file
     */
    public String getOrganizationManifestHref() {
        return _ORG_MNFST_HREF;
    }

    /**
     * Returns the name of the deployment description file.
     * 
     * @return the deployment description file
     */
    public String getDeploymentDescriptorHref() {
        return _DEPLOY_DSCRPTR_HREF;
    }

    /**
     * Returns the flag for ignoring files that are empty. To disable ignoring
     * empty files, set <code>ignore_empty_files="false"</code> on the
     * <code>options</code> element of the builder XML configuration file.
     * 
     * @return the ignore empty files flag
     */
    public boolean getIgnoreEmptyFiles() {
        return ignoreEmptyFiles;
    }

    /**
     * Returns the flag for caching XML grammars. To enable caching of XML
     * grammars, set <code>cache_xml_grammars="true"</code> on the
     * <code>options</code> element of the builder XML configuration file.
     * 
     * @return the cache XML grammars flag
     */
    public boolean getCacheXMLGrammars() {
        return cacheXMLGrammars;
    }

    /**
     * Returns the flag for reusing an XML parser. To enable reuse of an XML
     * parser, set <code>reuse_xml_parser="true"</code> on the
     * <code>options</code> element of the builder XML configuration file.
     * 
     * @return the reuse XML parser flag
     */
    public boolean getReuseXMLParser() {
        return reuseXMLParser;
    }

    /**
     * Returns the flag for collating files together. To disable collating
     * files, set <code>collate_files="false"</code> on the
     * <code>options</code> element of the builder XML configuration file.
     * 
     * @return the collate flag
     */
    public boolean getCollateFiles() {
        return collateFiles;
    }

    /**
     * Returns the flag for generating a namespace for resources. To disable
     * it, set <code>append_namespace="false"</code> on the
     * <code>options</code> element of the builder XML configuration file.
     * 
     * @return the namespace flag
     */
    public boolean getAppendNamespace() {
        return appendNamespace;
    }

    /**
     * Returns the flag for namespacing resource identifiers. To disable it,
     * set <code>namespace_resources="false"</code> on the
     * <code>options</code> element of the builder XML configuration file.
     * 
     * @return the namespace resources flag
     */
    public boolean getNamespaceResources() {
        return namespaceResources;
    }

    /**
     * Returns the link expansion rule. To set the link expansion rule, set the
     * <code>link_expansion</code> attribute on the <code>options</code>
     * element of the builder XML configuration file. The value of this
     * attribute, ignoring case, must be one of the valid enumerations of the
     * {@link LinkExpansionRule} class.
     * 
     * @return the link expansion rule
     */
    public LinkExpansionRule getLinkExpansionRule() {
        return linkExpansionRule;
    }

    /**
     * Returns a resource type resolver with registered resource types for the
     * builder.
     * 
     * @return a resource type resolver
     */
    public ResourceTypeResolver getResourceTypeResolver() {
        // Returns a new resolver built from the configured one, not the field itself.
        return new ResourceTypeResolver(rsrcTypeRslvr);
    }

    /**
     * Indicates if the specified resource type is known to the builder.
     * 
     * @param rsrcTypeId
     *            the resource type identifier
     * 
     * @return <code>true</code> if the resource type is known; otherwise
     *         <code>false</code>
     */
    public boolean hasResourceType(String rsrcTypeId) {
        return rsrcTypeRslvr.hasResourceType(rsrcTypeId);
    }

    /**
     * Returns the specified resource type from the builder.
     * 
     * @param rsrcTypeId
     *            the resource type identifier
     * 
     * @return the resource type
     */
    public ResourceType getResourceType(String rsrcTypeId) {
        return rsrcTypeRslvr.getResourceType(rsrcTypeId);
    }

    /**
     * Returns an iterator for all known resource types.
     * 
     * @return a resource type iterator
     */
    public Iterator<ResourceType> resourceTypes() {
        return rsrcTypeRslvr.resourceTypes();
    }

    /**
     * Returns the resource builder for the specified resource type. This method
     * uses reflection to create the resource builder.
     * 
     * @param rsrcTypeId
     *            the resource type identifier
     * 
     * @return the corresponding resource builder
     * 
     * @throws ContentServiceException
     *             if unable to instantiate
     */
    public ResourceBuilder getResourceBuilder(String rsrcTypeId)
            throws ContentServiceException {
        // The order matters: the type is checked against the resolver first. Every registered id
        // got a builder class name in the same parse loop, so the lookup below has an entry for
        // any known type.
        if (rsrcTypeId == null)
            throw new NullPointerException("'rsrcTypeId' cannot be null");
        if (!hasResourceType(rsrcTypeId)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unknown or unsupported resource type: ");
            sb.append("type=").append(rsrcTypeId);
            log.error(sb);
            throw new ContentServiceException(sb.toString());
        }
        String className = rsrcBuilders.get(rsrcTypeId);
        try {
            // The class is loaded by name on every call, and newInstance needs an accessible
            // no-argument constructor. A fresh builder is created each time, never cached.
            Class builderClass = Class.forName(className);
            if (!ResourceBuilder.class.isAssignableFrom(builderClass)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Not assignable from ResourceBuilder: ");
                sb.append("className=").append(className);
                log.error(sb);
                throw new ContentServiceException(sb.toString());
            }
            // Class.newInstance also passes on any exception thrown by the builder's constructor
            // unchanged, including checked ones, outside the catch blocks below.
            return (ResourceBuilder) builderClass.newInstance();
        } catch (ClassNotFoundException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Resource builder class not found: ");
            sb.append("className=").append(className);
            log.error(sb, e);
            throw new ContentServiceException(sb.toString(), e);
        } catch (InstantiationException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to initialize resource builder: ");
            sb.append("className=").append(className);
            log.error(sb, e);
            throw new ContentServiceException(sb.toString(), e);
        } catch (IllegalAccessException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to initialize resource builder: ");
            sb.append("className=").append(className);
            log.error(sb, e);
            throw new ContentServiceException(sb.toString(), e);
        }
    }

    /**
     * Returns the capabilities for all resource types.
     * 
     * @return a map of capabilities by resource type
     */
    public Map<String, Capabilities> getCapabilities() {
        // The raw map holds a new Capabilities built from each stored one, so the caller never
        // receives the instances held by this configuration.
        Map map = new HashMap();
        Set<Map.Entry<String, Capabilities>> entries = capabilitiesByType
                .entrySet();
        for (Map.Entry<String, Capabilities> entry : entries) {
            map.put(entry.getKey(),
                    new Capabilities((Capabilities) entry.getValue()));
        }
        return map;
    }

    /**
     * Returns the capabilities for the specified resource type.
     * 
     * @param rsrcTypeId
     *            the resource type identifier
     * 
     * @return the capabilities for the specified resource type or
     *         <code>null</code> if the resource type is unknown
     */
    public Capabilities getCapabilities(String rsrcTypeId) {
        if (rsrcTypeId == null)
            throw new NullPointerException("'rsrcTypeId' cannot be null");
        // Unknown types give null. A known type with no stored entry gets default Capabilities,
        // never null.
        if (!hasResourceType(rsrcTypeId))
            return null;
        Capabilities capabilities = capabilitiesByType.get(rsrcTypeId);
        if (capabilities == null)
            return new Capabilities();
        return new Capabilities(capabilities);
    }

    /**
     * Indicates if the specified MIME type is an image type.
     * 
     * @param mimeType
     *            the MIME type
     * 
     * @return <code>true</code> if an image type; otherwise
     *         <code>false</code>
     */
    public boolean isImageMimeType(String mimeType) {
        if (mimeType == null)
            throw new NullPointerException("'mimeType' cannot be null");
        // This is an exact, case-sensitive match against the configured image_mime_types text.
        return imageMimeTypes.contains(mimeType);
    }

    /**
     * Returns the default MIME type.
     * 
     * @return the default MIME type
     */
    public String getDefaultMimeType() {
        return defaultMimeType;
    }

    /**
     * Returns the MIME type for the specified file extension.
     * 
     * @param ext
     *            the file extension
     * 
     * @return the MIME type
     */
    public String getMimeType(String ext) {
        if (ext == null)
            throw new NullPointerException("'ext' cannot be null");
        // The lookup is exact and case-sensitive, and the extension has no leading dot: "png"
        // matches, ".png" and "PNG" do not. Unmapped extensions fall back to the default, which is
        // null when default_mime_type was absent.
        String mimeType = mimeTypeMap.get(ext);
        if (mimeType == null)
            return defaultMimeType;
        return mimeType;
    }

    /**
     * Returns the MIME type corresponding to the file specified. The file
     * extension of the file is used to determine the MIME type.
     * 
     * @param file
     *            the file
     * 
     * @return the MIME type
     */
    public String getMimeType(File file) {
        if (file == null)
            throw new NullPointerException("'file' cannot be null");
        // isDirectory is false for a path that does not exist, so nonexistent files are still
        // resolved by name.
        if (file.isDirectory())
            throw new IllegalArgumentException(
                    "file is a directory: " + file.getName());
        String name = file.getName();
        // Only the text after the last dot counts. "a.tar.gz" gives "gz" and ".bashrc" gives
        // "bashrc", while "README" and "file." have no usable extension and get the default type.
        int idx = name.lastIndexOf(".");
        if ((idx != -1) && (idx != name.length() - 1)) {
            String ext = name.substring(idx + 1);
            return getMimeType(ext);
        }
        return defaultMimeType;
    }

 

    /**
     * Re-configures this builder configuration using the specified file.
     * 
     * @param configFile
     *            the configuration file
     * 
     * @throws BuildException
     *             if error configuring builder
     */
    public void reconfigure(File configFile) throws BuildException {
        if (configFile == null)
            throw new NullPointerException("'configFile' cannot be null");
        // Fields are assigned as parsing proceeds. Options missing from this file keep their
        // current values, not the declared defaults. If parsing throws partway, the fields set
        // before the failure stay replaced.
        parseConfiguration(configFile);
    }

    /**
     * Parses the specified builder configuration file.
     * 
     * @param configFile
     *            the configuration file
     * 
     * @throws BuildException
     *             if error parsing the file
     */
    private void parseConfiguration(File configFile) throws BuildException {
        assert (configFile != null);
        log.info("Loading configuration from file: " + configFile);
        if (!configFile.exists()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to locate configuration file: ");
            sb.append("file=").append(configFile);
            log.error(sb);
            throw new BuildException(sb.toString());
        }
        if (!configFile.isFile()) {
            StringBuilder sb = new StringBuilder();
            sb.append("The specified path is not a file: ");
            sb.append("path=").append(configFile);
            log.error(sb);
            throw new BuildException(sb.toString());
        }
        if (!configFile.canRead()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to read configuration file: ");
            sb.append("file=").append(configFile);
            log.error(sb);
            throw new BuildException(sb.toString());
        }

        // The validating parser requires the file to declare a grammar it can validate against,
        // and validation errors arrive as JDOMException.
        SAXBuilder saxBuilder = new SAXBuilder(true);
        Document document;
        try {
            document = saxBuilder.build(configFile);
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("I/O error while reading configuration: ");
            sb.append("file=").append(configFile);
            log.error(sb, e);
            throw new BuildException(sb.toString(), e);
        } catch (JDOMException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error while parsing configuration XML: ");
            sb.append("file=").append(configFile);
            log.error(sb, e);
            throw new BuildException(sb.toString(), e);
        }
        Element rootElem = document.getRootElement();
        // Only the root name is checked here. Any required child that is missing later shows up as
        // a NullPointerException rather than a BuildException.
        if (!"content_tools".equals(rootElem.getName())) {
            StringBuilder sb = new StringBuilder();
            sb.append("Root element must be named 'content_tools': ");
            sb.append("name=").append(rootElem.getName());
            log.error(sb);
            throw new BuildException(sb.toString());
        }

        // configure log4j
        Element log4jConfigElem = rootElem.getChild("log4j_configuration");
        // The log4j_configuration element and its file child are both required.
        Element log4jFileElem = log4jConfigElem.getChild("file");
        String log4jConfig = log4jFileElem.getTextNormalize();
        File log4jFile = (base != null) ? new File(base, log4jConfig)
                : new File(log4jConfig);
        log.trace("Using log4j configuration file: " + log4jFile);
        if (!log4jFile.canRead()) {
            StringBuilder sb = new StringBuilder();
            sb.append("File does not exist or cannot be read: ");
            sb.append("file=").append(log4jFile);
            log.error(sb);
            throw new BuildException(sb.toString());
        }
        // PropertyConfigurator reconfigures log4j for the whole JVM, not just this class, and it
        // does so on every reconfigure.
        PropertyConfigurator.configure(log4jFile.getPath());

        // configure builder options
        Element optionsElem = rootElem.getChild("options");
        if (optionsElem != null) {
            String valueStr;

            // configure ignore empty files option
            valueStr = optionsElem.getAttributeValue("ignore_empty_files");
            // Only the exact string "true" enables an option. "TRUE", "yes" or "1" all set it to
            // false. The same rule applies to every boolean attribute below.
            if (valueStr != null)
                ignoreEmptyFiles = "true".equals(valueStr);
            log.trace("Using content tools option: " + "ignoreEmptyFiles="
                    + ignoreEmptyFiles);

            // configure cache XML grammars option
            valueStr = optionsElem.getAttributeValue("cache_xml_grammars");
            if (valueStr != null)
                cacheXMLGrammars = "true".equals(valueStr);
            log.trace("Using package builder option: " + "cacheXMLGrammars="
                    + cacheXMLGrammars);

            // configure reuse XML parser option
            valueStr = optionsElem.getAttributeValue("reuse_xml_parser");
            if (valueStr != null)
                reuseXMLParser = "true".equals(valueStr);
            log.trace("Using package builder option: " + "reuseXMLParser="
                    + reuseXMLParser);

            // configure collate files option
            valueStr = optionsElem.getAttributeValue("collate_files");
            if (valueStr != null)
                collateFiles = "true".equals(valueStr);
            log.trace("Using package builder option: " + "collateFiles="
                    + collateFiles);

            // configure namespace option
            valueStr = optionsElem.getAttributeValue("append_namespace");
            if (valueStr != null)
                appendNamespace = "true".equals(valueStr);
            log.trace("Using content tools option: " + "appendNamesapce="
                    + appendNamespace);

            // configure namespace resources option
            valueStr = optionsElem.getAttributeValue("namespace_resources");
            if (valueStr != null)
                namespaceResources = "true".equals(valueStr);
            log.trace("Using organization builder option: "
                    + "namespaceResources=" + namespaceResources);

            // configure link expansion rule option
            valueStr = optionsElem.getAttributeValue("link_expansion");
            // Matching ignores case, so "first_use_only" selects FIRST_USE_ONLY. An unrecognised
            // value makes Enum.valueOf throw IllegalArgumentException.
            if (valueStr != null)
                linkExpansionRule = LinkExpansionRule
                        .valueOf(valueStr.toUpperCase());
            log.trace("Using organization builder option: "
                    + "linkExpansionRule=" + linkExpansionRule);
        }

        // configure resource types and resource builders
        Element rsrcTypesElem = rootElem.getChild("resource_types");
        Collection children = rsrcTypesElem.getChildren("resource_type");
        // Sized at twice the entry count so that the default load factor avoids rehashing while
        // filling.
        rsrcTypeRslvr = new ResourceTypeResolver(2 * children.size());
        rsrcBuilders = new HashMap<String, String>(2 * children.size());
        capabilitiesByType = new HashMap<String, Capabilities>(
                2 * children.size());
        for (Iterator itr = children.iterator(); itr.hasNext();) {
            Element rsrcType = (Element) itr.next();
            // Ids are not checked for duplicates. A later resource_type with the same id
            // overwrites the capability and builder entries of an earlier one.
            String id = rsrcType.getAttributeValue("id");
            String name = rsrcType.getAttributeValue("display_name");
            String desc = null;
            Element rsrcTypeDescElem = rsrcType.getChild("description");
            if (rsrcTypeDescElem != null) {
                desc = rsrcTypeDescElem.getText();
            }
            ResourceType rsrcType2 = new ResourceType(id, name, desc);
            rsrcTypeRslvr.addResourceType(rsrcType2);

            // initialize capabilities from configuration file
            Element capElem = rsrcType.getChild("capabilities");
            // Capability attributes that are absent keep the Capabilities defaults, and the entry
            // is stored even when the capabilities element is missing.
            Capabilities capabilities = new Capabilities();
            if (capElem != null) {
                String vStr;

                // item capability
                vStr = capElem.getAttributeValue("item");
                if (vStr != null) {
                    capabilities.setItem("true".equals(vStr));
                }

                // standalone capability
                vStr = capElem.getAttributeValue("standalone");
                if (vStr != null) {
                    capabilities.setStandalone("true".equals(vStr));
                }

                // inline capability
                vStr = capElem.getAttributeValue("inline");
                if (vStr != null) {
                    capabilities.setInline("true".equals(vStr));
                }

                // sequenced capability
                vStr = capElem.getAttributeValue("sequenced");
                if (vStr != null) {
                    capabilities.setSequenced("true".equals(vStr));
                }

                // scored capability
                vStr = capElem.getAttributeValue("scored");
                if (vStr != null) {
                    capabilities.setScored("true".equals(vStr));
                }
            }
            capabilitiesByType.put(id, capabilities);

            // resource_builder and its class child are required for every resource type.
            Element rsrcBuilderElem = rsrcType.getChild("resource_builder");
            Element classElem = rsrcBuilderElem.getChild("class");
            String className = classElem.getTextNormalize();
            rsrcBuilders.put(id, className);
            log.trace("Added resource type: " + "id=" + id + ", " + "name="
                    + name + ", " + "class=" + className);
        }

        // configure image MIME types
        Element imgMimeTypesElem = rootElem.getChild("image_mime_types");
        children = imgMimeTypesElem.getChildren("mime_type");
        imageMimeTypes = new HashSet<String>(2 * children.size());
        for (Iterator itr = children.iterator(); itr.hasNext();) {
            Element mimeTypeElem = (Element) itr.next();
            String mimeType = mimeTypeElem.getTextNormalize();
            imageMimeTypes.add(mimeType);
            log.trace("Added image MIME type: " + mimeType);
        }

        // configure MIME type mappings
        Element mimeTypeMappingsElem = rootElem.getChild("mime_type_mappings");
        // Null if the attribute is absent, in which case both getMimeType overloads can return
        // null.
        defaultMimeType = mimeTypeMappingsElem
                .getAttributeValue("default_mime_type");
        log.trace("Default MIME type mapping for unknown file extensions: "
                + defaultMimeType);
        children = mimeTypeMappingsElem.getChildren("mime_type_mapping");
        mimeTypeMap = new HashMap<String, String>(2 * children.size());
        for (Iterator itr = children.iterator(); itr.hasNext();) {
            Element mimeTypeMappingElem = (Element) itr.next();
            String mimeType = mimeTypeMappingElem.getAttributeValue("mime_type");
            String exts = mimeTypeMappingElem.getAttributeValue("extensions");
            // The split is on a single whitespace character. Doubled or leading whitespace
            // therefore produces empty-string extensions, for example "gif  jpg" gives "gif", "",
            // "jpg". An extension repeated across mappings takes the last mapping's type.
            String[] extArr = exts.split("\\s");
            for (int idx = 0, len = extArr.length; idx < len; idx++) {
                mimeTypeMap.put(extArr[idx], mimeType);
                log.trace("Added MIME type mapping: " + "extension="
                        + extArr[idx] + ", " + "type=" + mimeType);
            }
        }
    }

}
