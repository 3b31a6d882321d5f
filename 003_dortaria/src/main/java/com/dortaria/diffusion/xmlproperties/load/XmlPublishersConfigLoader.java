package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.RemoteServerConfig;
import com.dortaria.diffusion.api.internal.config.PublisherConfigImpl;
import com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig;
import com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.publishers.Launch;
import com.dortaria.diffusion.xmlproperties.publishers.Property;
import com.dortaria.diffusion.xmlproperties.publishers.PublisherDefinition;
import com.dortaria.diffusion.xmlproperties.publishers.Publishers;
import com.dortaria.diffusion.xmlproperties.publishers.Server;
import com.dortaria.diffusion.xmlproperties.publishers.ServerCredentials;
import com.dortaria.diffusion.xmlproperties.publishers.WebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * XmlPublishersConfigLoader loads publisher configuration from Publishers.xml.
 */
public final class XmlPublishersConfigLoader implements XmlConfigFileLoader {

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(ServerConfigImpl serverConfig, XmlBaseProperties xmlProperties) throws ConfigException {
        load(serverConfig, xmlProperties, null);
    }

    /**
     * Loads the publishers of a deployed package from etc/Publishers.xml under its base directory.
     * Subscription policy files are looked for under the base directory too.
     *
     * @param serverConfig The server configuration to populate.
     * @param baseDir The base directory of the deployed package.
     * @return the names of the publishers loaded, in file order.
     * @throws ConfigException If a problem occurs.
     */
    public List<String> load(ServerConfigImpl serverConfig, File baseDir) throws ConfigException {
        return load(serverConfig, new XmlPublishersProperties(new File(baseDir, "etc/Publishers.xml")), baseDir);
    }

    private List<String> load(ServerConfigImpl serverConfig, XmlBaseProperties xmlProperties, File baseDir)
        throws ConfigException {

        final List<String> names = new ArrayList<String>();

        // Check if there is anything to load.
        if (!xmlProperties.hasProperties()) {
            return names;
        }

        final Publishers xmlPublishers = (Publishers) xmlProperties.getProperties();
        for (PublisherDefinition xmlPublisher : xmlPublishers.getPublishers()) {
            loadPublisher(serverConfig, xmlPublisher, baseDir);
            names.add(xmlPublisher.getName());
        }
        return names;
    }

    @SuppressWarnings("boxing")
    private void loadPublisher(ServerConfigImpl serverConfig, PublisherDefinition xmlPublisher, File baseDir)
        throws ConfigException {

        final PublisherConfig publisher = serverConfig.addPublisher(xmlPublisher.getName(), xmlPublisher.getClazz());

        for (Launch xmlLaunch : xmlPublisher.getLaunches()) {
            final PublisherLauncherConfig launcher = ((PublisherConfigImpl) publisher).addLauncher(xmlLaunch.getName());
            if (xmlLaunch.getCategory() != null) {
                launcher.setCategory(xmlLaunch.getCategory());
            }
            if (xmlLaunch.getDescription() != null) {
                launcher.setDescription(xmlLaunch.getDescription());
            }
            if (xmlLaunch.getIcon() != null) {
                launcher.setIcon(xmlLaunch.getIcon());
            }
            if (xmlLaunch.getUrl() != null) {
                launcher.setURL(xmlLaunch.getUrl());
            }
        }

        for (Property xmlProperty : xmlPublisher.getProperties()) {
            publisher.addProperty(xmlProperty.getName(), xmlProperty.getType(), xmlProperty.getValue());
        }

        for (Server xmlServer : xmlPublisher.getServers()) {
            loadRemoteServer(publisher, xmlServer);
        }

        final WebServer xmlWebServer = xmlPublisher.getWebServer();
        if (xmlWebServer != null) {
            final PublisherWebServerConfig webServer = ((PublisherConfigImpl) publisher).getWebServerConfig();
            if (xmlWebServer.getAliasFile() != null) {
                webServer.setAliasFile(xmlWebServer.getAliasFile());
                webServer.setEnabled(true);
            }
            if (xmlWebServer.getVirtualHost() != null) {
                webServer.setVirtualHost(xmlWebServer.getVirtualHost());
                webServer.setEnabled(true);
            }
        }

        // A null value means the element was absent, and the default is kept.
        if (xmlPublisher.getAckTimeout() != null) {
            publisher.setAckTimeout(xmlPublisher.getAckTimeout());
        }
        if (xmlPublisher.isAutoAck() != null) {
            publisher.setAutoAck(xmlPublisher.isAutoAck());
        }
        if (xmlPublisher.isStart() != null) {
            publisher.setAutoStart(xmlPublisher.isStart());
        }
        if (xmlPublisher.isEnabled() != null) {
            publisher.setEnabled(xmlPublisher.isEnabled());
        }
        if (xmlPublisher.getLogLevel() != null) {
            final LogDescription.LogLevel logLevel = LogDescription.LogLevel.fromString(xmlPublisher.getLogLevel());
            if (logLevel != null) {
                publisher.setLogLevel(logLevel);
            }
        }
        if (xmlPublisher.isStopServerIfNotLoaded() != null) {
            publisher.setStopServerIfNotLoaded(xmlPublisher.isStopServerIfNotLoaded());
        }
        if (xmlPublisher.getSubscriptionPolicyFile() != null) {
            new XmlSubscriptionPolicyLoader().load(publisher, xmlPublisher.getSubscriptionPolicyFile(), baseDir);
        }
        if (xmlPublisher.isTopicAliasing() != null) {
            publisher.setTopicAliasing(xmlPublisher.isTopicAliasing());
        }
        if (xmlPublisher.getTopics() != null) {
            publisher.setTopics(xmlPublisher.getTopics());
        }
    }

    @SuppressWarnings("boxing")
    private void loadRemoteServer(PublisherConfig publisher, Server xmlServer) throws ConfigException {

        final RemoteServerConfig config =
            publisher.addRemoteServer(xmlServer.getName(), xmlServer.getHost(), xmlServer.getPort());

        final ServerCredentials xmlCredentials = xmlServer.getCredentials();
        if (xmlCredentials != null) {
            final Credentials credentials = new Credentials();
            if (xmlCredentials.getUsername() != null) {
                credentials.setUsername(xmlCredentials.getUsername());
            }
            if (xmlCredentials.getPassword() != null) {
                credentials.setPassword(xmlCredentials.getPassword());
            }
            config.setCredentials(credentials);
        }
        if (xmlServer.getFailPolicy() != null) {
            final PublisherServerConnectionFailPolicy failPolicy =
                PublisherServerConnectionFailPolicy.fromString(xmlServer.getFailPolicy());
            if (failPolicy != null) {
                config.setFailPolicy(failPolicy);
            }
        }
        if (xmlServer.getInputBufferSize() != null) {
            config.setInputBufferSize(xmlServer.getInputBufferSize());
        }
        if (xmlServer.getKeystoreFileLocation() != null) {
            config.setKeyStoreFileLocation(xmlServer.getKeystoreFileLocation());
        }
        if (xmlServer.getKeystorePassword() != null) {
            config.setKeyStorePassword(xmlServer.getKeystorePassword());
        }
        if (xmlServer.getOutputBufferSize() != null) {
            config.setOutputBufferSize(xmlServer.getOutputBufferSize());
        }
        if (xmlServer.getQueueDefinition() != null) {
            config.setQueueDefinition(xmlServer.getQueueDefinition());
        }
        if (xmlServer.getRetryInterval() != null) {
            config.setRetryInterval(xmlServer.getRetryInterval());
        }
        if (xmlServer.isSsl() != null) {
            config.setSSL(xmlServer.isSsl());
        }
    }
}
