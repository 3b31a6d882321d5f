/*
 * Builds web server entries in the server configuration from the parsed WebServer.xml. configure
 * gets the WebServers object from the loader, and for each definition configureWebServer adds a
 * named web server. It passes the returned WebServerConfig down to helpers for an optional client
 * service, an optional file service and any HTTP services. The file service helper in turn adds
 * virtual hosts, each of which may receive cache settings and realms with users. Every helper
 * first creates or obtains its target config object and then copies only the non-null optional
 * values, while debug flags are copied unconditionally.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.webserver.CacheDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.ClientServiceDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.FileServiceDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.HttpServiceDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.Property;
import com.dortaria.diffusion.xmlproperties.webserver.RealmDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.RealmUserDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.RealmUsersDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.RealmsDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.VirtualHostDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.WebServerDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.WebServers;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to configure web servers from the web server configuration files.
 */
@Immutable
final class ApplyWebServerConfiguration
    implements ApplyConfiguration.Configurator {

    /**
     * A logger for writing to the log file.
     */
    private final Logger log = LoggerFactory.getLogger(ApplyWebServerConfiguration.class);

    /**
     * @see com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration.Configurator#configure(com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader,
     *      com.dortaria.diffusion.api.internal.config.ServerConfigImpl,
     *      com.dortaria.diffusion.licence.BootstrapConfig)
     */
    @Override
    public void configure(
        XmlConfigurationLoader configureer,
        ServerConfigImpl server,
        BootstrapConfig bootstrapConfig)
            throws ConfigException {
        // Final and assigned inside the try, so only a successfully loaded object reaches the loop
        // below.
        final WebServers webServers;
        try {
            webServers = configureer.create(WebServers.class, KnownConfigurationTypes.WEB_SERVERS, "WebServer.xml");
        } catch (MissingResourceException e) {
            // If the loader reports the web server file as missing, the message is logged at debug
            // level and no web server is added; this is not treated as an error.
            log.debug(e.getMessage());
            return;
        }

        // One web server config is added per definition, in list order; an empty list adds none.
        for (WebServerDefinition webServer : webServers.getWebServers()) {
            configureWebServer(server, webServer);
        }
    }

    /**
     * Configure a web server.
     *
     * @param serverConfig
     * @param xmlWebServer
     */
    private void configureWebServer(
        ServerConfigImpl serverConfig,
        WebServerDefinition xmlWebServer)
            throws ConfigException {
        // The web server must be added first because its returned config is the parent that every
        // nested service is attached to.
        WebServerConfig config = serverConfig.addWebServer(xmlWebServer.getName());
        ClientServiceDefinition clientService = xmlWebServer.getClientService();
        // Client and file services are single optional elements, so each is configured only when
        // present; HTTP services come from a list that may be empty.
        if (clientService != null) {
            configureClientService(config, clientService);
        }
        FileServiceDefinition fileService = xmlWebServer.getFileService();
        if (fileService != null) {
            configureFileService(config, fileService);
        }
        for (HttpServiceDefinition xmlHttpService : xmlWebServer.getHttpServices()) {
            configureHttpService(config, xmlHttpService);
        }
    }

    /**
     * Configure a client service.
     *
     * @param webServerConfig
     * @param xmlConfig
     */
    private void configureClientService(
        WebServerConfig webServerConfig,
        ClientServiceDefinition xmlConfig)
            throws ConfigException {
        // setClientService creates the client service under the given name and returns the config
        // that the following optional values are copied onto.
        ClientServiceConfig config = webServerConfig.setClientService(xmlConfig.getName());
        Boolean closeCallbackRequests = xmlConfig.isCloseCallbackRequests();
        if (closeCallbackRequests != null) {
            config.setCloseCallbackRequests(closeCallbackRequests);
        }
        // Each null check keeps the client service's existing value when the attribute was
        // omitted, so only values stated in the XML override it.
        Integer commetBytesBeforeNewPoll = xmlConfig.getCometBytesBeforeNewPoll();
        if (commetBytesBeforeNewPoll != null) {
            config.setCometBytesBeforeNewPoll(commetBytesBeforeNewPoll);
        }
        Integer commetInitialMessagePadding = xmlConfig.getCometInitialMessagePadding();
        if (commetInitialMessagePadding != null) {
            config.setCometInitialMessagePadding(commetInitialMessagePadding);
        }
        Integer compressionThreshold = xmlConfig.getCompressionThreshold();
        if (compressionThreshold != null) {
            config.setCompressionThreshold(compressionThreshold);
        }
        String corsOrigin = xmlConfig.getCorsOrigin();
        if (corsOrigin != null) {
            config.setCORSOrigin(corsOrigin);
        }
        // The debug flag is the only client-service value copied without a null check.
        config.setDebug(xmlConfig.isDebug());
        Integer maxInpuondRequestSize = xmlConfig.getMaxInboundRequestSize();
        if (maxInpuondRequestSize != null) {
            config.setMaximumInboundRequestSize(maxInpuondRequestSize);
        }
        Long messageSequenceTimeout = xmlConfig.getMessageSequenceTimeout();
        if (messageSequenceTimeout != null) {
            config.setMessageSequenceTimeout(messageSequenceTimeout);
        }
        String webSocketOrigin = xmlConfig.getWebsocketOrigin();
        if (webSocketOrigin != null) {
            config.setWebsocketOrigin(webSocketOrigin);
        }
        Boolean isWebsocketSecureResponse = xmlConfig.isWebsocketSecureResponse();
        if (isWebsocketSecureResponse != null) {
            config.setWebsocketSecureResponse(isWebsocketSecureResponse);
        }
    }

    /**
     * Configure a file service.
     *
     * @param webServerConfig
     * @param xmlConfig
     */
    private void configureFileService(
        WebServerConfig webServerConfig,
        FileServiceDefinition xmlConfig)
            throws ConfigException {
        // Each virtual host definition adds one host to this file service, and all hosts are added
        // before the write timeout is applied.
        FileServiceConfig config = webServerConfig.setFileService(xmlConfig.getName());
        for (VirtualHostDefinition virtualHost : xmlConfig.getVirtualHosts()) {
            configureVirtualHost(config, virtualHost);
        }
        Long writeTimeout = xmlConfig.getWriteTimeout();
        if (writeTimeout != null) {
            config.setWriteTimeout(writeTimeout);
        }
    }

    /**
     * Configure a virtual host
     *
     * @param fileServiceConfig
     * @param xmlConfig
     */
    private void configureVirtualHost(
        FileServiceConfig fileServiceConfig,
        VirtualHostDefinition xmlConfig)
            throws ConfigException {
        // The name, host, document root and home page are supplied together when the host is
        // created; the remaining settings are optional and applied to the returned config
        // afterwards.
        VirtualHostConfig config =
            fileServiceConfig.addVirtualHost(
                xmlConfig.getName(),
                xmlConfig.getHost(),
                xmlConfig.getDocumentRoot(),
                xmlConfig.getHomePage());
        // The cache element is optional; when present, its values go to the cache config the
        // virtual host already holds rather than to a newly added one.
        CacheDefinition xmlCache = xmlConfig.getCache();
        if (xmlCache != null) {
            configureVirtualHostCache(config, xmlCache);
        }
        RealmsDefinition realms = xmlConfig.getRealms();
        // Realms sit inside a wrapper element that may be absent; when it is present, each realm
        // is added in turn.
        if (realms != null) {
            for (RealmDefinition realm : realms.getRealms()) {
                configureVirtualHostRealm(config, realm);
            }
        }
        String aliasFile = xmlConfig.getAliasFile();
        if (aliasFile != null) {
            config.setAliasFile(aliasFile);
        }
        Integer compressionThreshold = xmlConfig.getCompressionThreshold();
        if (compressionThreshold != null) {
            config.setCompressionThreshold(compressionThreshold);
        }
        // As with the other definitions, debug is copied directly while the neighbouring optional
        // values are null-checked.
        config.setDebug(xmlConfig.isDebug());
        String errorPage = xmlConfig.getErrorPage();
        if (errorPage != null) {
            config.setErrorPage(errorPage);
        }
        Boolean isMinify = xmlConfig.isMinify();
        if (isMinify != null) {
            config.setMinify(isMinify);
        }
        Boolean isStatic = xmlConfig.isStatic();
        if (isStatic != null) {
            config.setStatic(isStatic);
        }
    }

    /**
     * Configure a virtual host cache.
     *
     * @param virtualHostConfig
     * @param xmlCache
     */
    private void configureVirtualHostCache(
        VirtualHostConfig virtualHostConfig,
        CacheDefinition xmlCache)
            throws ConfigException {
        // The cache config is fetched from the virtual host, so omitted cache attributes leave
        // that object's existing values in place.
        VirtualHostCacheConfig config = virtualHostConfig.getCache();
        Integer cacheSizeLimit = xmlCache.getCacheSizeLimit();
        if (cacheSizeLimit != null) {
            config.setCacheSizeLimit(cacheSizeLimit);
        }
        config.setDebug(xmlCache.isDebug());
        Long fileLifeTime = xmlCache.getFileLifeTime();
        if (fileLifeTime != null) {
            config.setFileLifeTime(fileLifeTime);
        }
        Integer fileSizeLimit = xmlCache.getFileSizeLimit();
        if (fileSizeLimit != null) {
            config.setFileSizeLimit(fileSizeLimit);
        }
    }

    /**
     * Configure a virtual host realm.
     *
     * @param virtualHostConfig
     * @param xmlRealm
     */
    private void configureVirtualHostRealm(
        VirtualHostConfig virtualHostConfig,
        RealmDefinition xmlRealm)
            throws ConfigException {
        // Each realm is added by name and path, and the returned realm config then receives its
        // users.
        VirtualHostRealmConfig config =
            virtualHostConfig.addRealm(
                xmlRealm.getName(),
                xmlRealm.getPath());
        RealmUsersDefinition realmUsers = xmlRealm.getUsers();
        // A realm with no users wrapper gets no users; otherwise each user's name and password are
        // passed as read.
        if (realmUsers != null) {
            for (RealmUserDefinition realmUser : realmUsers.getUsers()) {
                config.addUser(realmUser.getName(), realmUser.getPassword());
            }
        }
    }

    /**
     * Configure a HTTP service.
     *
     * @param webServerConfig
     * @param xmlConfig
     */
    private void configureHttpService(
        WebServerConfig webServerConfig,
        HttpServiceDefinition xmlConfig)
            throws ConfigException {
        // The HTTP service is registered with its name, class and URL pattern in one call, before
        // its properties and optional settings.
        HTTPServiceConfig config = webServerConfig.addHTTPService(
            xmlConfig.getName(),
            xmlConfig.getClazz(),
            xmlConfig.getUrlPattern());
        // Each property is added with its name, type and value, in list order.
        for (Property property : xmlConfig.getProperties()) {
            config.addProperty(property.getName(), property.getType(), property.getValue());
        }
        config.setDebug(xmlConfig.isDebug());
        // This local variable shadows the logger field for the rest of the method, and the logger
        // is not used here.
        String log = xmlConfig.getLog();
        if (log != null) {
            config.setLog(log);
        }
        // A null maximum request size leaves the service's existing limit unchanged.
        Integer maxInboundRequestSize = xmlConfig.getMaxInboundRequestSize();
        if (maxInboundRequestSize != null) {
            config.setMaximumInboundRequestSize(maxInboundRequestSize);
        }
    }
}
