package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.internal.config.PublisherConfigImpl;
import com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.utils.VersionTools;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAlias;
import com.dortaria.diffusion.xmlproperties.load.XmlConfigLoader;
import com.dortaria.diffusion.xmlproperties.load.XmlPublishersConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads, registers, deploys and undeploys Publishers.
 */
final class PublisherManagerInstance {

    private static final String INTROSPECTOR_CLASS_NAME =
            "com.dortaria.diffusion.publishers.diffusion.DiffusionPublisher";
    private static final Logger LOG = LoggerFactory.getLogger(PublisherManagerInstance.class);

    /**
     * Keeps the virtual host the aliases were added to, so undeploy removes them from that same
     * host.
     */
    private class WebDeployInfo {
        public VirtualHost theVirtualHost;
        public List<HTTPAlias> theHTTPAliases;

        public WebDeployInfo(VirtualHost virtualHost, List<HTTPAlias> httpAliases) {
            theVirtualHost = virtualHost;
            theHTTPAliases = httpAliases;
        }
    }

    /**
     * Map of currently registered Publishers
     */
    private Map<String, BasePublisher> thePublishers =
            new LinkedHashMap<String, BasePublisher>();

    /**
     * Map of HTTP Aliases for deployed Publishers. This is used during undeploy to easily find
     * the HTTP Aliases to be removed.
     * Entries are added when a Publisher containing "html/" content is deployed, keyed by Publisher name
     */
    private Map<String, WebDeployInfo> theWebDeployments = new HashMap<String, WebDeployInfo>();

    /**
     * The web server manager whose virtual hosts serve the "html/" content of deployed Publishers.
     */
    private WebServerManager theWebServerManager;

    /**
     * Set the web server manager of the running server.
     *
     * @param webServerManager the web server manager
     */
    void setWebServerManager(WebServerManager webServerManager) {
        theWebServerManager = webServerManager;
    }

    /**
     * Load Publisher, based on publisherConfig.
     *
     * @param publisher    PublisherConfig
     * @throws DiffusionException Exception.
     */
    void loadPublisher(final PublisherConfig publisher) throws DiffusionException {
        // Disabled publishers are skipped without being registered or logged.
        if (!publisher.isEnabled()) {
            return;
        }

        // the introspector cannot be loaded without a valid license key
        if (publisher.getClassName().equals(INTROSPECTOR_CLASS_NAME)
                && Licensor.hasProductExpired("Introspector")) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_INTROSPECTOR_NOT_LICENSED"));
            }
            return;
        }

        // Create an internal Publisher instance
        final BasePublisher internalPublisher = createInternalPublisher(publisher, null, null);

        // Register the Publisher
        registerPublisher(internalPublisher);

        // Start the Publisher Instance
        if (publisher.isAutoStart()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("PUBLISHER_STARTING_PUBLISHER"), publisher.getName());
            }
            internalPublisher.startPublisher();
        }
    }

    /**
     * Load the Publishers specified in the server's configuration
     *
     * @throws DiffusionException Exception.
     */
    void loadPublishers() throws DiffusionException {
        // Now load the configured Publisher Instances
        for (final PublisherConfig publisher : ConfigManager.getServerConfig().getPublishers()) {
            final String publisherName = publisher.getName();
            try {
                loadPublisher(publisher);
            } catch (DiffusionException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_FAILED_TO_LOAD"), publisherName, ex);
                }
                // Without the flag, a failed publisher is logged and the remaining ones still
                // load. With it, the exception stops loading of all later publishers.
                if (publisher.isStopServerIfNotLoaded()) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("PUBLISHER_STOPPING_DIFFUSION_SERVER"), publisherName);
                    }
                    throw new DiffusionException("Stoping Diffusion Server due to stop-server-if-not-loaded flag on Publisher " + publisherName);
                }
            }
        }
    }

    /**
     * Creates an instance of the Publisher
     *
     * @param publisher        PublisherConfig
     * @param baseDir          deployment directory
     * @param classLoader      publisher class loader
     * @return                 BasePublisher
     * @throws DiffusionException Exception.
     */
    private BasePublisher createInternalPublisher(final PublisherConfig publisher,
                                                   final File baseDir,
                                                   final PublisherClassLoader classLoader)
            throws DiffusionException {
        final String className = publisher.getClassName();
        BasePublisher internalPublisher;

        // This is checked before any class loader is created.
        if (className == null) {
            throw new DiffusionException("Unable to Load Internal Publisher " + publisher.getName() + " class name not supplied");
        }

        try {
            PublisherClassLoader publisherClassLoader = classLoader;
            if (publisherClassLoader == null) {
                publisherClassLoader = new PublisherClassLoader(getClass().getClassLoader(), baseDir);
            }

            // Class initialisation and the constructor run inside this try block. Errors from
            // them, including a class that is not a BasePublisher, become a DiffusionException.
            internalPublisher = (BasePublisher) Class.forName(className, true, publisherClassLoader).newInstance();
            internalPublisher.setPublisherName(publisher.getName());
            internalPublisher.setConfig(publisher);
            internalPublisher.setDeploymentDir(baseDir);
            internalPublisher.setTopicAliasing(publisher.isTopicAliasing());
            internalPublisher.setAutoAcknowledging(publisher.isAutoAck());
            if (publisher.getTopics() != null) {
                internalPublisher.setInitialTopicSet(new TopicSet(publisher.getTopics()));
            }

            if (publisher.getLogLevel() != null) {
                // The enum constant's name must be a name that Level.parse accepts, such as
                // "WARNING". Otherwise the IllegalArgumentException is wrapped below.
                internalPublisher.setLogLevel(Level.parse(publisher.getLogLevel().name()));
            }
        } catch (ClassNotFoundException ex) {
            throw new DiffusionException("Class " + className + " for Publisher " + publisher.getName() + " not found");
        } catch (Throwable ex) {
            throw new DiffusionException("Error Loading Publisher " + publisher.getName(), ex);
        }

        // The class must both extend BasePublisher and implement Publisher.
        if (!(internalPublisher instanceof Publisher)) {
            throw new DiffusionException("Class " + className + " is not an instance of Publisher");
        }

        // Set the ackTimeout on the Publisher
        ((Publisher) internalPublisher).setAckTimeout(publisher.getAckTimeout());

        return internalPublisher;
    }

    /**
     * Register the Publisher call backs with the Management Service
     *
     * @param publisher BasePublisher
     * @throws DiffusionException Exception.
     */
    private synchronized void registerPublisher(final BasePublisher publisher) throws DiffusionException {
        final String name = publisher.getPublisherName();
        // The duplicate check comes before MBean registration, so a clashing name never reaches
        // the management service.
        if (thePublishers.containsKey(name)) {
            throw new DiffusionException("A Publisher with name '" + name + "' is already registered");
        }

        // Register the controller interface
        ManagementService.registerAnnotated(publisher.getController(), PublisherControllerMBean.class);

        // Store the Publisher Handle
        thePublishers.put(name, publisher);
    }

    /**
     * Unregister the Publisher call backs
     *
     * @param publisher BasePublisher
     */
    synchronized void unregisterPublisher(final BasePublisher publisher) {
        thePublishers.remove(publisher.getPublisherName());

        // unregister the controller interface
        ManagementService.unregister(publisher.getController());
    }

    /**
     * Get the currently registered Publishers
     *
     * @return List[BasePublisher]
     */
    synchronized List<BasePublisher> getPublishers() {
        // This returns a copy in registration order, so callers can iterate while publishers are
        // added or removed.
        return new ArrayList<BasePublisher>(thePublishers.values());
    }

    /**
     * Get a handle to a registered Publisher by name
     *
     * @param name Name of the Publisher
     * @return BasePublisher
     */
    BasePublisher getPublisherByName(final String name) {
        return thePublishers.get(name);
    }

    /**
     * Notify any Publishers that have systemStarted methods that the systemInstance is now fully set up.
     */
    synchronized void notifyPublishersOfSystemStart() {
        for (final BasePublisher publisher : thePublishers.values()) {
            try {
                // Throwable is caught so that one publisher's failure does not stop later
                // publishers from being notified.
                publisher.systemStarted();
            } catch (final Throwable t) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_SYSTEMSTARTED_METHOD"), publisher.getPublisherName(), t);
                }
            }
        }
    }

    /**
     * Returns the auto deployment directory specified in the ServerConfig
     *
     * @return String path
     */
    private String getAutoDeployDirectory() {
        return ConfigManager.getServerConfig().getAutoDeployment().getDirectory();
    }

    /**
     * Deploy the package stored in the array of bytes passed in
     *
     * @param dar contents of a DAR file
     * @return List  array of deployed Publisher names
     */
    synchronized List<String> deploy(final byte[] dar) {
        if(LOG.isInfoEnabled()) {
            LOG.info("Deploying publishers from stream.");
        }

        // deploy(File) creates only the default directory, so the configured auto deployment
        // directory is created here.
        final String autoDeployDirName = getAutoDeployDirectory();
        if (autoDeployDirName != null) {
            final File deployDir = new File(autoDeployDirName);
            if (!deployDir.exists()) {
                deployDir.mkdirs();
            }
        }
        File darFile = null;
        FileOutputStream out = null;
        File tmpDir = new File("tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        try {
            // The bytes are staged as a "deploy_*.dar" file under "tmp", relative to the working
            // directory, because extraction works from a file.
            darFile = File.createTempFile("deploy_", ".dar", tmpDir);
            out = new FileOutputStream(darFile);
            out.write(dar);
        }
        catch(Exception e) {
            if(LOG.isInfoEnabled()) {
                LOG.info("Unable to create or write a temporary file for dar file, {}", e.getMessage());
                if( LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", e);
                }
            }
            // If the bytes cannot be staged, nothing is deployed and an empty list is returned.
            return Collections.emptyList();
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } catch(IOException ignore) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Ignoring IO exception when closing file handle {}", ignore);
                }
            }
        }
        try {
            return deploy(darFile);
        } finally {
            darFile.delete();
        }
    }

    /**
     * Deploy the package pointed to by the file passed in
     *
     * @param darFile DAR file
     * @return List names of the deployed Publishers.
     */
    synchronized List<String> deploy(final File darFile) {
        if(LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("DEPLOYING_FROM_DAR"), darFile.getAbsolutePath());
        }

        String mfDiffusionVersion = null;
        final VersionTools diffusionVersion = new VersionTools();
        final String autoDeployDirName = getAutoDeployDirectory();

        File deployDir = null;
        if (autoDeployDirName != null) {
            deployDir = new File(autoDeployDirName);
        }
        else {
            // For unconfigured autodeployment, provide a default
            deployDir = new File("tmp");
            deployDir.mkdirs();
        }

        JarFile jar = null;
        try {
            try {
                jar = new JarFile(darFile);
            } catch (IOException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_UNABLE_TO_READ_DAR_FILE"), darFile, ex);
                }
                return Collections.emptyList();
            }
            final Enumeration<JarEntry> entries = jar.entries();
            File baseDir = null;
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                // Entries are handled in archive order, so any entries that come before the
                // manifest are already extracted when the version check runs. An archive with no
                // manifest is never version checked.
                if (entry.getName().equals("META-INF/MANIFEST.MF")) {
                    Manifest mf = null;
                    InputStream is = null;
                    try {
                        is = jar.getInputStream(entry);
                        mf = new Manifest(is);
                    } catch (IOException ex) {
                        IOUtils.close(is);
                        throw new APIException("Unable to read manifest", ex);
                    }

                    final Attributes attrs = mf.getMainAttributes();
                    IOUtils.close(is);

                    mfDiffusionVersion = attrs.getValue("Diffusion-Version");
                    if (mfDiffusionVersion == null) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("PUBLISHER_DIFFUSION_VERSION_NOT_PRESENT"));
                        }
                        // A missing or too new version returns null rather than an empty list, so
                        // callers must handle both.
                        return null;
                    } else {
                        // Checking the Diffusion Version
                        final VersionTools deployVersion = new VersionTools(mfDiffusionVersion);
                        // This rejects only archives that declare a newer version than the running
                        // server. Equal or older versions are accepted.
                        if (diffusionVersion.compareTo(deployVersion) < 0) {
                            if (LOG.isWarnEnabled()) {
                                LOG.warn(I18nUtils.getText("PUBLISHER_INCOMPATIBLE_DIFFUSION_VERSION"), deployVersion, diffusionVersion);
                            }
                            return null;
                        } else {
                            if (LOG.isInfoEnabled()) {
                                LOG.info(I18nUtils.getText("PUBLISHER_DEPLOYING_PUBLISHERS_FOR_VERSION"), deployVersion);
                            }
                        }
                    }
                }

                // The manifest block above does not continue, so this check is what keeps every
                // META-INF entry, the manifest included, out of the deployment directory.
                if (entry.getName().startsWith("META-INF")) {
                    continue;
                }

                final File file = new File(deployDir, entry.getName());
                if (!isWithinDirectory(deployDir, file)) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Deploy: skipping entry '{}' which resolves outside the deployment directory.", entry.getName());
                    }
                    continue;
                }
                if (entry.isDirectory()) {
                    // The first accepted directory entry becomes the package root. It is used for
                    // the publishers configuration, the class loader and the html and alias
                    // lookups. If the archive has no directory entries, baseDir stays null.
                    if (baseDir == null) {
                        baseDir = file;
                    }
                    if(LOG.isTraceEnabled()) {
                        LOG.trace("Deploy: creating directory '{}'.", file.getAbsolutePath());
                    }
                    // mkdir creates only the last path element, so a directory's parent must
                    // appear earlier in the archive. Files likewise need their parent directory to
                    // exist already.
                    file.mkdir();
                } else {
                    if(LOG.isTraceEnabled()) {
                        LOG.trace("Deploy: writing file '{}'.", file.getAbsolutePath());
                    }
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        in = jar.getInputStream(entry);
                        out = new FileOutputStream(file);
                        final byte[] buf = new byte[4096];
                        int len;
                        // read returns -1 at the end of the entry. It returns 0 only for an empty
                        // buffer, so "> 0" ends the loop exactly at end of data.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (IOException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("PUBLISHER_ERROR_WRITING_FILE_FOR_DEPLOYMENT"), file.getCanonicalPath());
                        }
                        throw ex;
                    } finally {
                        IOUtils.close(out);
                        IOUtils.close(in);
                    }
                }
            }

            final ServerConfigImpl serverConfig = (ServerConfigImpl) ConfigManager.getServerConfig();
            final XmlPublishersConfigLoader configLoader = new XmlPublishersConfigLoader();
            final List<String> deployedPublisherNames = configLoader.load(serverConfig, baseDir);

            // One class loader, rooted at the package root, is shared by every publisher from this
            // archive.
            final PublisherClassLoader publisherClassLoader = new PublisherClassLoader(getClass().getClassLoader(), baseDir);
            PublisherConfig publisherConfig;
            for (String publisherName : deployedPublisherNames) {
                try {
                    publisherConfig = serverConfig.getPublisher(publisherName);
                    final BasePublisher internalPublisher = createInternalPublisher(publisherConfig, baseDir, publisherClassLoader);
                    registerPublisher(internalPublisher);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Publisher '{}' registered.", publisherName);
                    }

                    if (publisherConfig.isAutoStart()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(I18nUtils.getText("PUBLISHER_STARTING_PUBLISHER"), publisherName);
                        }
                        internalPublisher.startPublisher();
                    }
                } catch (Throwable ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Exception caught when registering Publisher '{}'.", publisherName, ex.getMessage());
                        if( LOG.isDebugEnabled()) {
                            LOG.debug("Exception stacktrace follows ..", ex);
                        }
                    }
                }
            }

            // Auto deploy the html directory of the deployed package publisher.
            final File html = new File(baseDir, "html");
            if (html.exists() && html.isDirectory()) {
                // The html is been deployed.
                // Work out the virtual host and alias deployment descriptor (via the WebServer config for the Publisher)
                // Create the HTTP Alias for the Publisher

                publisherConfig = null;
                String publisherName = null;
                String virtualHostName = "default-files-default";
                File aliasFile = null;
                VirtualHost virtualHost = null;

                // Only the first deployed publisher's web server configuration decides the virtual
                // host and alias file, and the web deployment is recorded under its name.
                if(!deployedPublisherNames.isEmpty()) {
                    publisherName = deployedPublisherNames.get(0);
                    publisherConfig = serverConfig.getPublisher(publisherName);
                }

                PublisherWebServerConfig wsConfig = null;
                if (publisherConfig != null) {
                    wsConfig = ((PublisherConfigImpl)publisherConfig).getWebServerConfig();

                    if (wsConfig.isEnabled()) {
                        if (wsConfig.getVirtualHost() != null) {
                            virtualHostName = wsConfig.getVirtualHost();
                        }
                        if (wsConfig.getAliasFile() != null) {
                            aliasFile = new File(baseDir, wsConfig.getAliasFile());
                        }
                    }
                }

                virtualHost = theWebServerManager.getVirtualHost(virtualHostName);

                List<HTTPAlias> httpAliases;
                if (aliasFile == null) {
                    // Without an enabled configuration naming an alias file, etc/Aliases.xml under
                    // the package root is used if it exists.
                    aliasFile = new File(baseDir, "etc/Aliases.xml");
                }
                if (aliasFile.exists() && aliasFile.isFile()) {
                    try {
                        httpAliases = XmlConfigLoader.loadAliases(baseDir, aliasFile);
                        for (HTTPAlias alias : httpAliases) {
                            virtualHost.getAliasProcessor().addAlias(alias);
                        }

                        // We are adding so we'll remember the publisher's web deployment info
                        // so we can easily remove the HTTP alias during an undeploy
                        if (publisherName != null) {
                            WebDeployInfo webDeployInfo = new WebDeployInfo(virtualHost, httpAliases);
                            saveWebDeployInfoForPublisher(publisherName, webDeployInfo);
                        }

                    } catch (DiffusionException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("WEBSERVER_ALIASES_UNABLE_TO_PROCESS_ENTRY"),
                                    aliasFile, ex.getMessage());
                        }
                    }
                } else {

                    // With no alias file, the html directory is served under "/" plus the
                    // publisher name. For example, publisher "Chat" is served at "/Chat".
                    HTTPAlias httpAlias = new HTTPAlias("/" + publisherName, new File(baseDir, "html").getPath(), null);
                    virtualHost.getAliasProcessor().addAlias(httpAlias);

                    httpAliases = new ArrayList<HTTPAlias>();
                    httpAliases.add(httpAlias);

                    // We are adding so we'll remember the publisher's web deployment info
                    // so we can easily remove the HTTP alias during an undeploy
                    if(publisherName != null) {
                        WebDeployInfo webDeployInfo = new WebDeployInfo(virtualHost, httpAliases);
                        saveWebDeployInfoForPublisher(publisherName, webDeployInfo);
                    }
                }
            }

            jar.close();

            return deployedPublisherNames;
        } catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_ERROR_DEPLOYING_PUBLISHER"), darFile, ex);
            }
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException ignore) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Ignoring IO exception when closing jar file {}", ignore);
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Checks whether a file resolves to a location inside the given directory.
     *
     * @param dir  the directory
     * @param file the file
     * @return true if the file is the directory or lies beneath it
     * @throws IOException if a canonical path cannot be determined
     */
    private static boolean isWithinDirectory(final File dir, final File file) throws IOException {
        // Canonical paths resolve "." and ".." segments before comparing, so an entry such as
        // "../etc/x" is judged by where it really lands. An IOException here leaves the entry loop
        // and ends up in the outer catch, which stops the whole deployment and returns an empty
        // list.
        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // The separator is added so that a sibling sharing the prefix does not pass. For example,
        // with dir "/srv/deploy", the path "/srv/deploy-old/a" starts with "/srv/deploy" but not
        // with "/srv/deploy/", so it is rejected.
        final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        // Being equal to the directory counts as inside, so an entry that resolves to the
        // deployment directory itself is accepted.
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Undeploys the specified publisher.
     *
     * @param publisherName Publisher name
     * @return true if the undeployment has succeded, false otherwise.
     */
    synchronized boolean undeploy(final String publisherName) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("Undeploying '{}'.", publisherName);
        }

        BasePublisher publisher = getPublisherByName(publisherName);

        if(publisher == null) {
            if(LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_UNABLE_TO_UNDEPLOY"), publisherName);
            }

            return false;
        }

        // Publishers that are not stoppable are never undeployed. Their configuration and aliases
        // stay in place.
        if(publisher.isStoppable()==false) {
            if(LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_IS_NOT_STOPPABLE_NOT_UNDEPLOYING"), publisherName);
            }

            return false;
        }
        publisher.removePublisher(false);

        final ServerConfigImpl serverConfig = (ServerConfigImpl) ConfigManager.getServerConfig();
        serverConfig.removePublisher(publisherName);

        // Remove any HTTP Alias
        WebDeployInfo webDeployInfo = getWebDeployInfoForPublisher(publisher.getPublisherName());
        if (webDeployInfo != null) {
            for (HTTPAlias httpAlias : webDeployInfo.theHTTPAliases) {
                webDeployInfo.theVirtualHost.getAliasProcessor().removeAlias(httpAlias);
                if(LOG.isInfoEnabled()) {
                    LOG.info("Removed HTTP alias '{}'.", httpAlias);
                }
            }

            // Unload the Publisher's web deployment info
            unloadWebDeployInfoForPublisher(publisher.getPublisherName());
        }

        // Forcing garbage collection on the classloader might increase the chances 
        // that the classloader and all the class in it will vanish.
        ClassLoader classLoader = publisher.getClass().getClassLoader();
        // Collection is requested only when the class was defined by a PublisherClassLoader, not
        // by some other loader.
        if(classLoader instanceof PublisherClassLoader) {
            classLoader = null;
            System.gc();
        }

        return true;
    }

    /**
     * Save web deployment info for a Publisher
     *
     * @param name Name of the Publisher to store against
     * @param webDeployInfo Web deployment for the Publisher
     */
    private void saveWebDeployInfoForPublisher(String name, WebDeployInfo webDeployInfo) {
        theWebDeployments.put(name, webDeployInfo);
    }

    /**
     * Retrieve web deployment info for a Publisher.
     *
     * @param name  Name of the Publisher
     * @return WebDeployInfo object.
     */
    private WebDeployInfo getWebDeployInfoForPublisher(String name) {
        return theWebDeployments.get(name);
    }

    /**
     * Remove the web deployment info for a Publisher
     *
     * @param name Name of the Publisher
     * @return WebDeployInfo object.
     */
    private WebDeployInfo unloadWebDeployInfoForPublisher(String name) {
        return theWebDeployments.remove(name);
    }

    /**
     * Checks whether or not a publisher is stoppable
     *
     * @param publisherName The name of the publisher to be checked
     * @return boolean true if the publisher is stoppable, false otherwise.
     */
    synchronized boolean isStoppable(String publisherName) {
        // A null or unknown name counts as not stoppable.
        if (publisherName != null) {
            BasePublisher publisher = getPublisherByName(publisherName);
            if (publisher != null) {
                return publisher.isStoppable();
            }
        }
        return false;
    }
}
