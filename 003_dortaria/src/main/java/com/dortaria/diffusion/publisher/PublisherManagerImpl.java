/*
 * Keeps the registry of running publishers, keyed by name, and manages their lifecycle: it creates
 * them from the server configuration at startup or from deployed dar archives, notifies them of
 * system start, and removes or undeploys them. A byte array given to deploy is written to a
 * temporary dar file and handed to the file-based deploy. That method extracts the archive, loads
 * etc/Publishers.xml into the server configuration through loadConfiguration, and then builds each
 * named publisher with createPublisher using a class loader that also sees the archive's ext
 * folder. HTTP aliases registered for an archive's html folder are recorded per publisher so
 * undeploy can remove them again. The publishers map is guarded by its own monitor, while the web
 * deployment records are touched only from the synchronized deploy and undeploy methods.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.internal.config.PublisherConfigImpl;
import com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.ClientSubscriber;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.container.ServicesContainer;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementServiceSupport;
import com.dortaria.diffusion.multiplexer.MultiplexerManager;
import com.dortaria.diffusion.publishers.diffusion.DiffusionPublisher;
import com.dortaria.diffusion.queues.MessageQueueConfiguration;
import com.dortaria.diffusion.server.classloader.DirectoryClassLoader;
import com.dortaria.diffusion.statistics.StatisticsProvider;
import com.dortaria.diffusion.utils.VersionTools;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAlias;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.aliases.Alias;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.configure.ApplyPublishersConfiguration;
import com.dortaria.diffusion.xmlproperties.publishers.PublisherDefinition;
import com.dortaria.diffusion.xmlproperties.publishers.Publishers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publisher Manager.
 *
 */
@ThreadSafe
public final class PublisherManagerImpl implements PublisherManager {

    /**
     * Logger for this class.
     */
    private static Logger LOG = LoggerFactory.getLogger(PublisherManagerImpl.class);

    /**
     * Checked in loadPublisher and also handed to every publisher through setServices.
     */
    private final Licensor licensor;

    private final TopicTree topicTree;

    private final ServerEventManager serverEventManager;

    /**
     * Maps each publisher name to its instance. Every access goes through a block synchronized on
     * this map, except the final removal in undeploy, which runs under the instance monitor
     * instead.
     */
    private final Map<String, Publisher> publishers;

    /**
     * Resolved path of the configured auto-deploy directory. It is null when no directory is
     * configured or when bootstrap resolution rejects the value.
     */
    private String autoDeployDirectory;
    
    /**
     * Pairs a virtual host with the HTTP aliases that one deployment added to it, so undeploy can
     * remove exactly those aliases and no others.
     */
    private static class WebDeployInfo {
      public VirtualHost theVirtualHost;
      public List<HTTPAlias> theHTTPAliases;
      
      public WebDeployInfo(VirtualHost virtualHost, List<HTTPAlias> httpAliases) {
        theVirtualHost = virtualHost;
        theHTTPAliases = httpAliases;
      }
    }
    
    /**
     * Maps a publisher name to its web deployment record. It is read and written only by the three
     * helper methods, which are called only from the synchronized deploy(File) and undeploy, so
     * the instance monitor guards it.
     */
    private final Map<String, WebDeployInfo> theWebDeployments = new HashMap<>();
    
    /**
     * StatisticsProvider.
     */
    private final StatisticsProvider provider;

    /**
     * MultiplexerManager.
     */
    private final MultiplexerManager multiplexerManager;

    /**
     * QueueFactory instance.
     */
    private final MessageQueueConfiguration messageQueueFactory;

    /**
     * The configuration loader.
     */
    private final XmlConfigurationLoader configurationLoader;

    /**
     * Container to store services.
     */
    private final ServicesContainer publisherContainer;

    /**
     * The application container.
     */
    private final ApplicationContainer applicationContainer;

    /**
     * The MBean server.
     */
    private final ManagementServiceSupport management;

    /**
     * The web server manager.
     */
    private final WebServerManager webServerManager;

    /**
     * The server configuration.
     */
    private final ServerConfigImpl serverConfig;

    /**
     * The subscriber.
     */
    private final ClientSubscriber clientSubscriber;

    /**
     * Constructor.
     */
    public PublisherManagerImpl(Licensor licensor,
            ServerEventManager serverEventManager,
            TopicTree topicTree,
            StatisticsProvider provider,
            MultiplexerManager multiplexerManager,
            MessageQueueConfiguration messageQueueFactory,
            XmlConfigurationLoader configurationLoader,
            PublisherServicesContainer publisherContainer,
            ApplicationContainer applicationContainer,
            ManagementServiceSupport management,
            WebServerManager webServerManager,
            ServerConfigImpl serverConfig,
            ClientSubscriber clientSubscriber,
            BootstrapConfig bootstrapConfig) {
        // The registry has to exist before the instance is published through the container and the
        // singleton at the end of the constructor.
        this.publishers = new HashMap<>();
        this.licensor = licensor;
        this.serverEventManager = serverEventManager;
        this.topicTree = topicTree;
        this.provider = provider;
        this.multiplexerManager = multiplexerManager;
        this.messageQueueFactory = messageQueueFactory;
        this.configurationLoader = configurationLoader;
        this.publisherContainer = publisherContainer;
        this.applicationContainer = applicationContainer;
        this.management = management;
        this.webServerManager = webServerManager;
        this.serverConfig = serverConfig;
        this.clientSubscriber = clientSubscriber;

        // The configured auto-deploy directory is resolved against the bootstrap configuration. An
        // IllegalArgumentException from that resolution turns the directory off instead of failing
        // construction.
        if (serverConfig.getAutoDeployment().getDirectory() != null) {
            try {
                autoDeployDirectory = bootstrapConfig
                    .resolveResource(serverConfig.getAutoDeployment().getDirectory())
                    .getPath();
            } catch (IllegalArgumentException iae) {
                autoDeployDirectory = null;
            }
        } else {
            autoDeployDirectory = null;
        }
        // Both registrations expose this instance to other code, so they come last, after every
        // field has been assigned.
        publisherContainer.addServiceComponent(this);
        PublisherManagerSingleton.setInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public Publisher loadPublisher(PublisherConfig publisher) throws CheckedDiffusionException {
        // A disabled configuration produces no publisher and no error, so callers must accept a
        // null result.
        if (!publisher.isEnabled()) {
            return null;
        }
        // Only the DiffusionPublisher class is gated on the licence. If the "Introspector" product
        // has expired, loading is refused with an exception; every other class skips this check.
        if (publisher.getClassName().equals(DiffusionPublisher.class.getName())) {
            if (licensor.hasProductExpired("Introspector")) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_INTROSPECTOR_NOT_LICENSED"));
                }
                throw new DiffusionException("Licence is not valid.");
            }
        }
        // Publishers loaded from the server configuration have no deployment directory, so baseDir
        // is null, and their classes are resolved through the application class loader.
        return (Publisher) createPublisher(publisher, null, applicationContainer.getApplicationClassLoader());
    }

    /** {@inheritDoc} */
    @Override
    public void loadPublishers() throws DiffusionException {
        // Each configured publisher is loaded in turn. A failure is logged and the loop moves on,
        // unless that publisher sets the stop-server flag. In that case the rethrown
        // DiffusionException ends the loop and skips every later publisher.
        for (PublisherConfig publisher : serverConfig.getPublishers()) {
            String publiserName = publisher.getName();
            try {
                loadPublisher(publisher);
            } catch (CheckedDiffusionException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_FAILED_TO_LOAD"), publiserName, ex);
                }
                if (publisher.isStopServerIfNotLoaded()) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("PUBLISHER_STOPPING_DIFFUSION_SERVER"), publiserName);
                    }
                    throw new DiffusionException(
                        "Stoping Diffusion Server due to stop-server-if-not-loaded flag on Publisher "
                            + publiserName);
                }
            }
        }
    }

    /**
     * Creates an instance of a publisher.
     *
     * @param config The publisher configuration
     * @param baseDir The deploy directory
     * @param publisherClassLoader The classloader to use
     * @return The publisher
     * @throws DiffusionException exception occurred
     * @throws InstantiateInstanceException failed to instantiate instance
     */
    private BasePublisher createPublisher(
            PublisherConfig config,
            File baseDir,
            ClassLoader publisherClassLoader) throws DiffusionException, InstantiateInstanceException {
        // The configured name is the registry key, so it is used for both the duplicate check and
        // the later lookups.
        String name = config.getName();
        String className = config.getClassName();
        if (className == null) {
            throw new DiffusionException("Unable to create Publisher " + name + ", class name not supplied");
        }
        Publisher publisher;
        // The duplicate-name check, the instantiation and the put all happen under one lock. Two
        // concurrent calls with the same name therefore cannot both register, and the second one
        // fails with "already registered".
        synchronized (publishers) {
            if (publishers.containsKey(name)) {
                throw new DiffusionException("Publisher with name '" + name + "' is already registered");
            }
            publisher = publisherContainer.instantiate(Publisher.class, className, publisherClassLoader);
            publishers.put(name, publisher);
        }
        // The instantiated class must extend BasePublisher, because the cast here and the setup
        // calls that follow depend on it.
        BasePublisher internalPublisher = (BasePublisher) publisher;
        // The publisher is wired with services, name, configuration and deployment directory
        // before it is registered with management or started. Starting is the last step, so a
        // publisher always starts fully configured.
        internalPublisher.setServices(this,
                topicTree,
                provider,
                multiplexerManager,
                serverEventManager,
                licensor,
                messageQueueFactory,
                applicationContainer,
                clientSubscriber);
        internalPublisher.setPublisherName(name);
        internalPublisher.setConfig(config);
        internalPublisher.setDeploymentDir(baseDir);
        internalPublisher.setTopicAliasing(config.isTopicAliasing());
        internalPublisher.setAutoAcknowledging(config.isAutoAck());
        // The initial topic set and the log level are applied only when the configuration supplies
        // them; otherwise the publisher keeps its own defaults.
        if (config.getTopics() != null) {
            internalPublisher.setInitialTopicSet(new TopicSet(config.getTopics()));
        }
        if (config.getLogLevel() != null) {
            // The constant's name is parsed by java.util.logging.Level.parse, which accepts names
            // such as WARNING or FINE. Any other name throws IllegalArgumentException out of this
            // method.
            internalPublisher.setLogLevel(Level.parse(config.getLogLevel().name()));
        }
        publisher.setAckTimeout(config.getAckTimeout());
        // The publisher's controller is registered as a management bean. unregisterPublisher and
        // undeploy later unregister that same controller.
        management.registerAnnotated(internalPublisher.getController(), PublisherControllerMBean.class);
        // Only publishers configured to auto-start are started here. Others stay registered but
        // stopped.
        if (config.isAutoStart()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("PUBLISHER_STARTING_PUBLISHER"), name);
            }
            internalPublisher.startPublisher();
        }
        return internalPublisher;
    }

    /** {@inheritDoc} */
    @Override
    public void unregisterPublisher(Publisher publisher) {
        // The registry entry is found by the publisher's own reported name, so that name must
        // match the one it was registered under.
        synchronized (publishers) {
            publishers.remove(publisher.getPublisherName());
        }
        management.unregister(((BasePublisher) publisher).getController());
    }

    /** {@inheritDoc} */
    @Override
    public List<Publisher> getPublishers() {
        synchronized (publishers) {
            // Callers get a copy taken under the lock. They can iterate it while publishers are
            // added or removed, and changes to the copy do not affect the registry.
            return new ArrayList<>(publishers.values());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Publisher getPublisherByName(String name) {
        synchronized (publishers) {
            return publishers.get(name);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void notifyPublishersOfSystemStart() {
        // The loop runs over a snapshot. An exception from one publisher's systemStarted is logged
        // and does not stop the others from being notified.
        for (BasePublisher publisher : getPublishers()) {

            try {
                publisher.systemStarted();
            } catch (Exception t) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_SYSTEMSTARTED_METHOD"),
                        publisher.getPublisherName(),
                        t);
                }
            }
        }
    }


    /**
     * Returns the auto deploy directory.
     *
     * @return The deploy directory, or null if not configured
     */
    private String getAutoDeployDirectory() {
        // Either the resolved directory from the constructor or null.
        return autoDeployDirectory;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized List<String> deploy(byte[] dar) {
        // This method is synchronized, as are deploy(File) and undeploy. The nested call at the
        // end re-enters the same monitor, so a whole deployment runs as one step.
        if (LOG.isInfoEnabled()) {
            LOG.info("Deploying publishers from stream.");
        }
        /* Ensure the auto-deploy directory exists at this point.
         */
        final String fAutoDeployDirName = getAutoDeployDirectory();

        // The configured auto-deploy directory is created if it is missing, because deploy(File)
        // extracts into it. If it cannot be created, nothing is deployed and an empty list is
        // returned.
        if (fAutoDeployDirName != null) {
            final File fDir = new File(fAutoDeployDirName);

            if (!fDir.exists()) {
                    if (!fDir.mkdirs()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Unable to create an auto-deploy directory for dar file (" + fDir.getAbsolutePath() + ")");
                        }
                        return Collections.emptyList();
                    }
            }
        }


        File darFile = null;
        /*
         * Write the archive to a local temp dir and then call the method that
         * works on a local File.
         */
        FileOutputStream myOutstream = null;
        try {
            // createTempFile reserves a unique name. The file is then deleted and recreated as a
            // directory under that name, giving each deployment its own temporary folder.
            final File aDir = File.createTempFile("diffusiontmp", Long.toString(System.nanoTime()));
            if (!aDir.delete() || aDir.exists()) {
                LOG.info("Unable to create a temporary directory for dar file");
                return Collections.emptyList();
            }
            if(!aDir.mkdir()) {
                LOG.info("Unable to create a temporary directory for dar file");
                return Collections.emptyList();
            }
            if (!aDir.exists()) {
                if (!aDir.mkdirs()) {
                    LOG.info("Unable to create a temporary directory for dar file");
                    return Collections.emptyList();
                }
            }
            // The bytes are written as a .dar file inside the new temporary folder, so the rest of
            // the work can go through the file-based deploy.
            darFile = File.createTempFile("deploy_", ".dar", aDir);
            myOutstream = new FileOutputStream(darFile);
            myOutstream.write(dar);
        } catch (Exception ex) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to create or write a temporary file for dar file, {}", ex.getMessage(), ex);
            }
            return Collections.emptyList();
        } finally {
            // The stream is closed whether or not the write succeeded. An error on close is only
            // traced, because the data was already written or the method is already returning.
            try {
                if (myOutstream != null) {
                    myOutstream.close();
                }
            } catch (IOException e) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Ignoring IO exception when closing file handle {}", e);
                }
            }
        }
        // The archive path is handed to deploy(File), and its result (a list, an empty list, or
        // null) is returned unchanged.
        return deploy(darFile);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized List<String> deploy(File darFile) {
        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("DEPLOYING_FROM_DAR"), darFile.getAbsolutePath());
        }

        String mfDiffusionVersion = null;
        VersionTools diffusionVersion = new VersionTools();
        File deployDir;
        // Archives are extracted into the auto-deploy directory when one is set, and otherwise
        // into a relative "tmp" folder.
        String autoDeployDirectory = getAutoDeployDirectory();
        if (autoDeployDirectory != null) {
            deployDir = new File(autoDeployDirectory);
        } else {
            deployDir = new File("tmp");
            // mkdirs returns false when nothing was created. In that case an empty list is
            // returned before the archive is opened.
            if (!deployDir.mkdirs()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Unable to create temporary deploy folder for dar");
                }
                return Collections.emptyList();
            }
        }
        try {
            JarFile jar = null;
            try {
                // An archive that cannot be opened as a jar is logged and gives an empty list.
                jar = new JarFile(darFile);
            } catch (IOException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_UNABLE_TO_READ_DAR_FILE"), darFile, ex);
                }
                return Collections.emptyList();
            }

            Enumeration<JarEntry> entries = jar.entries();
            File baseDir = null;
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // The manifest's main attributes must carry Diffusion-Version. If it is missing,
                // or the archive fails the version check, the method returns null rather than an
                // empty list.
                if (entry.getName().equals(JarFile.MANIFEST_NAME)) {

                    Manifest mf = null;
                    InputStream is = null;
                    try {
                        is = jar.getInputStream(entry);
                        mf = new Manifest(is);
                    } catch (IOException ex) {
                        IOUtils.closeQuietly(is);
                        // The APIException thrown here is caught by the outer catch, so an
                        // unreadable manifest also ends in an empty list.
                        throw new APIException("Unable to read manifest", ex);
                    }
                    Attributes attrs = mf.getMainAttributes();
                    IOUtils.closeQuietly(is);
                    mfDiffusionVersion = attrs.getValue("Diffusion-Version");

                    if (mfDiffusionVersion == null) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("PUBLISHER_DIFFUSION_VERSION_NOT_PRESENT"));
                        }
                        return null;
                    }
                    VersionTools deployVersion = new VersionTools(mfDiffusionVersion);
                    // The no-argument VersionTools is compared with the manifest's version. A
                    // negative result refuses the archive; equal or lower archive versions go
                    // ahead.
                    if (diffusionVersion.compareTo(deployVersion) < 0) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("PUBLISHER_INCOMPATIBLE_DIFFUSION_VERSION"), deployVersion,
                                diffusionVersion);
                        }
                        jar.close();
                        return null;
                    } else {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(I18nUtils.getText("PUBLISHER_DEPLOYING_PUBLISHERS_FOR_VERSION"), deployVersion);
                        }
                    }
                }
                // META-INF entries, including the manifest read above, are never extracted into
                // the deploy directory.
                if (!entry.getName().startsWith("META-INF")) {
                    File file = new File(deployDir, entry.getName());

                    // Skip entries that would be written outside the deploy directory
                    if (!file.getCanonicalPath().startsWith(deployDir.getCanonicalPath() + File.separator)) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Deploy: skipping entry outside the deploy directory '{}'.", entry.getName());
                        }
                        continue;
                    }

                    if (entry.isDirectory()) {
                        // The first directory entry inside the deploy directory becomes baseDir.
                        // etc/Publishers.xml, ext, html and etc/Aliases.xml are all looked up
                        // under it, so an archive is expected to put its top-level folder first.
                        if (baseDir == null) {
                            baseDir = file;
                        }
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Deploy: creating directory '{}'.", file.getAbsolutePath());
                        }
                        // mkdir creates only the last path level, so a nested directory depends on
                        // its parent's entry appearing earlier in the archive.
                        file.mkdir();
                    } else {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Deploy: writing file '{}'.", file.getAbsolutePath());
                        }
                        InputStream in = null;
                        FileOutputStream out = null;
                        try {
                            in = jar.getInputStream(entry);
                            out = new FileOutputStream(file);
                            byte[] buf = new byte[4096];
                            int len;
                            // The entry is copied in 4096-byte chunks until read reports no more
                            // bytes (-1 at end of stream).
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException ex) {
                            if (LOG.isWarnEnabled()) {
                                LOG.warn(I18nUtils.getText("PUBLISHER_ERROR_WRITING_FILE_FOR_DEPLOYMENT"),
                                    file.getCanonicalPath());
                            }
                        } finally {
                            IOUtils.closeQuietly(out);
                            IOUtils.closeQuietly(in);
                        }
                    }
                }
            }
            // Registers the archive's publisher definitions in the server configuration and
            // returns their names. A registered publisher with the same name is undeployed first,
            // so deploying again replaces it.
            List<String> deployedPublisherNames = loadConfiguration(configurationLoader, baseDir);
            // Each deployed publisher's classes are looked up in baseDir/ext as well as through
            // the application class loader, which is the parent of the new loader.
            DirectoryClassLoader publisherClassLoader = new DirectoryClassLoader(applicationContainer
                .getApplicationClassLoader());
            publisherClassLoader.addDirectory(new File(baseDir, "ext"));
            PublisherConfig publisherConfig;
            // Each name is created from its freshly stored server configuration. A failure is
            // logged and the other publishers are still created. The list returned at the end
            // comes from loadConfiguration, so it also contains a name whose creation failed here.
            for (String publisherName : deployedPublisherNames) {
                try {
                    publisherConfig = serverConfig.getPublisher(publisherName);
                    createPublisher(publisherConfig, baseDir, publisherClassLoader);
                } catch (Exception ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("PUBLISHER_FAILED_TO_REGISTER"), publisherName, ex);
                    }
                }
            }

            // Deploy the HTML
            File html = new File(baseDir, "html");
            // Web content is set up only when the extracted folder contains an html directory.
            if (html.exists() && html.isDirectory()) {
                publisherConfig = null;
                String publisherName = null;
                String virtualHostName = "default-files-default";
                File aliasFile = null;
                // The first deployed publisher decides the web setup. Its enabled web server
                // configuration can replace the default host "default-files-default" and point to
                // an alias file relative to baseDir.
                if (!deployedPublisherNames.isEmpty()) {
                    publisherName = deployedPublisherNames.get(0);
                    publisherConfig = serverConfig.getPublisher(publisherName);
                }
                PublisherWebServerConfig wsConfig = null;
                if (publisherConfig != null) {
                    wsConfig = ((PublisherConfigImpl) publisherConfig).getWebServerConfig();
                    if (wsConfig.isEnabled()) {
                        if (wsConfig.getVirtualHost() != null) {
                            virtualHostName = wsConfig.getVirtualHost();
                        }
                        if (wsConfig.getAliasFile() != null) {
                            aliasFile = new File(baseDir, wsConfig.getAliasFile());
                        }
                    }
                }
                // If the chosen virtual host is unknown, no alias is added and the deployment
                // still succeeds.
                VirtualHost virtualHost = webServerManager.getVirtualHost(virtualHostName);
                if (virtualHost == null) {
                    LOG.debug("Unknown virtual host with name '{}'", virtualHostName);
                } else {
                    if (aliasFile == null) {
                        // With no alias file configured, etc/Aliases.xml under baseDir is used
                        // when it exists.
                        aliasFile = new File(baseDir, "etc/Aliases.xml");
                    }
                    if (aliasFile.exists() && aliasFile.isFile()) {
                        try {
                            Aliases properties = configurationLoader.create(Aliases.class,
                                KnownConfigurationTypes.ALIASES,
                                aliasFile);
                            // Each alias destination is resolved against baseDir. For example,
                            // destination "html" becomes "<baseDir>/html" before it is added to
                            // the host.
                            List<HTTPAlias> httpAliases = new ArrayList<>(properties.getAlias().size());
                            for (Alias alias : properties.getAlias()) {
                                httpAliases.add(new HTTPAlias(alias.getSource(),
                                    new File(baseDir, alias.getDestination()).getPath(),
                                    null));
                            }
                            for (HTTPAlias alias : httpAliases) {
                                virtualHost.getAliasProcessor().addAlias(alias);
                            }
                            // Aliases from the file are recorded for undeploy only when the first
                            // publisher has an enabled web server configuration. Without a record,
                            // undeploy leaves these aliases on the host.
                            if (publisherConfig != null && wsConfig != null && wsConfig.isEnabled()) { 
                              WebDeployInfo webDeployInfo = new WebDeployInfo(virtualHost, httpAliases);
                              saveWebDeployInfoForPublisher(publisherConfig.getName(), webDeployInfo);
                            }
                        } catch (DiffusionException ex) {
                            if (LOG.isWarnEnabled()) {
                                LOG.warn(I18nUtils.getText("WEBSERVER_ALIASES_UNABLE_TO_PROCESS_ENTRY"),
                                    aliasFile,
                                    ex.getMessage());
                            }
                        }
                    } else {
                        // Without an alias file, the html folder is served under "/" followed by
                        // the publisher name, for example "/Chat" for a publisher named Chat.
                        HTTPAlias httpAlias = new HTTPAlias("/" + publisherName,
                            html.getPath(),
                            null);
                        virtualHost.getAliasProcessor().addAlias(httpAlias);
                        List<HTTPAlias> httpAliases = Collections.singletonList(httpAlias);
                        // The alias record is saved only when a publisher name exists to key it
                        // under.
                        if (publisherName != null) {
                          WebDeployInfo webDeployInfo = new WebDeployInfo(virtualHost, httpAliases);
                          saveWebDeployInfoForPublisher(publisherName, webDeployInfo);
                        }
                    }
                }
            }
            jar.close();
            return deployedPublisherNames;
        } catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_ERROR_DEPLOYING_PUBLISHER"), darFile, ex);
            }
            return Collections.emptyList();
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean undeploy(String publisherName) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Undeploying '{}'.", publisherName);
        }
        // Undeploying needs both a registered publisher and one that reports itself stoppable.
        // Otherwise it returns false and changes nothing.
        BasePublisher publisher = (BasePublisher) getPublisherByName(publisherName);
        if (publisher == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_UNABLE_TO_UNDEPLOY"), publisherName);
            }
            return false;
        }
        if (!publisher.isStoppable()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_IS_NOT_STOPPABLE_NOT_UNDEPLOYING"), publisherName);
            }
            return false;
        }
        // The publisher is removed first, then its definition is taken out of the server
        // configuration. This lets a later deploy under the same name register a new definition.
        publisher.removePublisher(false);
        serverConfig.removePublisher(publisherName);

        // Only the aliases recorded at deploy time are removed from their host, and the record is
        // then dropped so it cannot be applied twice.
        WebDeployInfo webDeployInfo = getWebDeployInfoForPublisher(publisher.getPublisherName());
        if (webDeployInfo != null) {
            for (HTTPAlias httpAlias : webDeployInfo.theHTTPAliases) {
              webDeployInfo.theVirtualHost.getAliasProcessor().removeAlias(httpAlias);
              if (LOG.isInfoEnabled()) {
                  LOG.info("Removed HTTP alias '{}'.", httpAlias);
              }
            }
            unloadWebDeployInfoForPublisher(publisher.getPublisherName());
        }
        publishers.remove(publisherName);
        return true;
    }

    private void saveWebDeployInfoForPublisher(String name, WebDeployInfo webDeployInfo) {
      theWebDeployments.put(name, webDeployInfo);
    }
    
    private WebDeployInfo getWebDeployInfoForPublisher(String name) {
      return theWebDeployments.get(name);
    }
    
    private WebDeployInfo unloadWebDeployInfoForPublisher(String name) {
      return theWebDeployments.remove(name);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isStoppable(final String publisherName) {
        // A null name or an unregistered name yields false.
        boolean isStoppable = false;

        if (publisherName != null) {
            BasePublisher publisher = (BasePublisher) getPublisherByName(publisherName);
            if (publisher != null) {
                isStoppable = publisher.isStoppable();
            }
        }

        return isStoppable;
    }

    /** {@inheritDoc} */
    @Override
    public void removeAllPublishers() {
        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DIFFUSION_REMOVING_PUBLISHERS"));
        }
        // The loop runs over a copy of the registry, so the registry can change while publishers
        // are being removed.
        for (Publisher publisher : getPublishers()) {
            ((BasePublisher) publisher).removePublisher(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public PublisherConfig getPublisherConfigByName(String name) {
        // A linear scan over a snapshot, matching the registered name exactly. A null or unknown
        // name returns null.
        for (BasePublisher publisher : getPublishers()) {
            if (publisher.getPublisherName().equals(name)) {
                return publisher.getConfig();
            }
        }
        return null;
    }

    /**
     * Loads publisher definitions from the deployment's etc/Publishers.xml
     * into the server configuration. The publishers are not created at this
     * point; already registered publishers of the same name are undeployed.
     *
     * @param loader        The configuration loader
     * @param baseDirectory The deployment directory
     * @return              The names of the successfully loaded publishers
     */
    private List<String> loadConfiguration(XmlConfigurationLoader loader, File baseDirectory) {
        final ServerConfigImpl config = serverConfig;
        // Holding the configuration's monitor keeps other code that synchronizes on it from seeing
        // the temporary unlock. A configuration that was locked is unlocked for the changes and
        // locked again afterwards.
        synchronized (config) {
            boolean wasLocked = config.isLocked();
            if (wasLocked) {
                config.setLocked(false);
            }
            File configFile = new File(baseDirectory, "etc/Publishers.xml");
            Publishers publishersDef;
            try {
                // A missing or unreadable etc/Publishers.xml loads no publishers and returns an
                // empty list.
                publishersDef = loader.create(Publishers.class,
                    KnownConfigurationTypes.PUBLISHERS,
                    configFile);
            } catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("XMLPROPERTIES_NO_PUBLISHERS_CONFIG_FILE"), configFile, ex);
                }
                return Collections.emptyList();
            }
            List<String> publisherNames = new ArrayList<>();
            String publisherName = null;
            ApplyPublishersConfiguration publishersConfigurator =
                new ApplyPublishersConfiguration();
            for (PublisherDefinition publisherDefinition : publishersDef.getPublishers()) {
                try {
                    publisherName = publisherDefinition.getName();
                    // A publisher already registered under this name is undeployed before its new
                    // definition is applied. undeploy is synchronized on this instance, and
                    // because deploy already holds that monitor, the call re-enters it.
                    if(getPublisherByName(publisherName) != null){
                        undeploy(publisherName);
                        LOG.trace("Undeploy publisher '{}'", publisherName);
                    }
                    publishersConfigurator.configurePublisher(loader,
                    	config,
                        publisherDefinition,
                        baseDirectory);
                    // A name is added only after its definition has been applied without a
                    // DiffusionException.
                    publisherNames.add(publisherName);
                } catch (DiffusionException e) {
                	// On failure, any partial definition stored under this name is removed from
                	// the server configuration, so createPublisher never sees it.
                	config.removePublisher(publisherName);
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("XMLPROPERTIES_FAILED_TO_LOAD_PUBLISHER"), publisherName, e);
                    }
                }
            }
            // The lock state found on entry is restored, so an unlocked configuration stays
            // unlocked.
            if (wasLocked) {
                config.setLocked(true);
            }
            return publisherNames;
        }
    }
}
