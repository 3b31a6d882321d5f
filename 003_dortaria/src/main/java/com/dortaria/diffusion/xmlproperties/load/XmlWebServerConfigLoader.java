/*
 * Builds web server configuration on a ServerConfigImpl from a parsed WebServer.xml object model.
 * load adds one web server per definition, and each one gets an optional client service, an
 * optional file service and any number of HTTP services. The file service carries virtual hosts,
 * each with an optional cache and optional realms of users. Throughout, a boxed XML value is
 * applied only when non-null, so absent values leave the config's current setting, while debug
 * flags are always copied. Any ConfigException propagates, stopping everything after it.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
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

/**
 * XmlWebServerConfigLoader loads web server configuration from WebServer.xml.
 */
final class XmlWebServerConfigLoader implements XmlConfigFileLoader {

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(ServerConfigImpl serverConfig, XmlBaseProperties xmlProperties) throws ConfigException {

        // Check if there is anything to load.
        if (!xmlProperties.hasProperties()) {
            // With no properties, no web server is added.
            return;
        }

        // The cast relies on the properties object having been built for the web server JAXB
        // package.
        final WebServers webServers = (WebServers) xmlProperties.getProperties();
        // Web servers are added in document order; a failure stops the remaining ones while
        // earlier ones stay added.
        for (WebServerDefinition xmlWebServer : webServers.getWebServers()) {
            loadWebServer(serverConfig, xmlWebServer);
        }
    }

    private void loadWebServer(ServerConfigImpl serverConfig, WebServerDefinition xmlWebServer)
        throws ConfigException {

        // The web server is registered by name first, and the services below are attached to the
        // config it returns.
        final WebServerConfig webServerConfig = serverConfig.addWebServer(xmlWebServer.getName());

        final ClientServiceDefinition clientService = xmlWebServer.getClientService();
        if (clientService != null) {
            // Client and file services are set on the web server (one each) while HTTP services
            // below are added, any number of them.
            loadClientService(webServerConfig, clientService);
        }

        final FileServiceDefinition fileService = xmlWebServer.getFileService();
        if (fileService != null) {
            loadFileService(webServerConfig, fileService);
        }

        for (HttpServiceDefinition xmlHttpService : xmlWebServer.getHttpServices()) {
            loadHttpService(webServerConfig, xmlHttpService);
        }
    }

    private void loadClientService(WebServerConfig webServerConfig, ClientServiceDefinition xmlConfig)
        throws ConfigException {

        final ClientServiceConfig config = webServerConfig.setClientService(xmlConfig.getName());

        Boolean booleanValue = xmlConfig.isCloseCallbackRequests();
        if (booleanValue != null) {
            config.setCloseCallbackRequests(booleanValue);
        }

        // integerValue is reused for several settings; each one is applied only if present.
        Integer integerValue = xmlConfig.getCometBytesBeforeNewPoll();
        if (integerValue != null) {
            config.setCometBytesBeforeNewPoll(integerValue);
        }

        integerValue = xmlConfig.getCometInitialMessagePadding();
        if (integerValue != null) {
            config.setCometInitialMessagePadding(integerValue);
        }

        integerValue = xmlConfig.getCompressionThreshold();
        if (integerValue != null) {
            config.setCompressionThreshold(integerValue);
        }

        String stringValue = xmlConfig.getCorsOrigin();
        if (stringValue != null) {
            config.setCORSOrigin(stringValue);
        }

        // Debug is copied with no null check, unlike the neighbouring settings.
        config.setDebug(xmlConfig.isDebug());

        integerValue = xmlConfig.getMaxInboundRequestSize();
        if (integerValue != null) {
            config.setMaximumInboundRequestSize(integerValue);
        }

        // A longValue variable holds this timeout, apart from the integer settings.
        Long longValue = xmlConfig.getMessageSequenceTimeout();
        if (longValue != null) {
            config.setMessageSequenceTimeout(longValue);
        }

        stringValue = xmlConfig.getWebsocketOrigin();
        if (stringValue != null) {
            config.setWebsocketOrigin(stringValue);
        }

        booleanValue = xmlConfig.isWebsocketSecureResponse();
        if (booleanValue != null) {
            config.setWebsocketSecureResponse(booleanValue);
        }
    }

    private void loadFileService(WebServerConfig webServerConfig, FileServiceDefinition xmlConfig)
        throws ConfigException {

        // The returned FileServiceConfig receives the virtual hosts and the write timeout.
        final FileServiceConfig config = webServerConfig.setFileService(xmlConfig.getName());

        // Virtual hosts are loaded before the write timeout, so a virtual host failure leaves the
        // timeout unapplied.
        for (VirtualHostDefinition virtualHost : xmlConfig.getVirtualHosts()) {
            loadVirtualHost(config, virtualHost);
        }

        Long longValue = xmlConfig.getWriteTimeout();
        if (longValue != null) {
            config.setWriteTimeout(longValue);
        }
    }

    private void loadVirtualHost(FileServiceConfig fileServiceConfig, VirtualHostDefinition xmlConfig)
        throws ConfigException {

        // Name, host, document root and home page are the values required to create a virtual
        // host; everything after is optional.
        final VirtualHostConfig config =
            fileServiceConfig.addVirtualHost(
                xmlConfig.getName(),
                xmlConfig.getHost(),
                xmlConfig.getDocumentRoot(),
                xmlConfig.getHomePage());

        final CacheDefinition xmlCache = xmlConfig.getCache();
        if (xmlCache != null) {
            // The cache is configured on the object the virtual host already holds, not added as a
            // new one.
            loadVirtualHostCache(config, xmlCache);
        }

        final RealmsDefinition realms = xmlConfig.getRealms();
        if (realms != null) {
            // Each realm is added to this virtual host in document order.
            for (RealmDefinition realm : realms.getRealms()) {
                loadVirtualHostRealm(config, realm);
            }
        }

        String stringValue = xmlConfig.getAliasFile();
        if (stringValue != null) {
            config.setAliasFile(stringValue);
        }

        Integer integerValue = xmlConfig.getCompressionThreshold();
        if (integerValue != null) {
            config.setCompressionThreshold(integerValue);
        }

        // Debug is copied unconditionally.
        config.setDebug(xmlConfig.isDebug());

        stringValue = xmlConfig.getErrorPage();
        if (stringValue != null) {
            config.setErrorPage(stringValue);
        }

        Boolean booleanValue = xmlConfig.isMinify();
        if (booleanValue != null) {
            config.setMinify(booleanValue);
        }

        booleanValue = xmlConfig.isStatic();
        if (booleanValue != null) {
            config.setStatic(booleanValue);
        }
    }

    private void loadVirtualHostCache(VirtualHostConfig virtualHostConfig, CacheDefinition xmlCache)
        throws ConfigException {

        final VirtualHostCacheConfig config = virtualHostConfig.getCache();

        Integer integerValue = xmlCache.getCacheSizeLimit();
        if (integerValue != null) {
            config.setCacheSizeLimit(integerValue);
        }

        // Debug is copied unconditionally; the size limits and lifetime only when present.
        config.setDebug(xmlCache.isDebug());

        Long longValue = xmlCache.getFileLifeTime();
        if (longValue != null) {
            config.setFileLifeTime(longValue);
        }

        integerValue = xmlCache.getFileSizeLimit();
        if (integerValue != null) {
            config.setFileSizeLimit(integerValue);
        }
    }

    private void loadVirtualHostRealm(VirtualHostConfig virtualHostConfig, RealmDefinition xmlRealm)
        throws ConfigException {

        // A realm is identified by name and path; its user list is optional.
        final VirtualHostRealmConfig config = virtualHostConfig.addRealm(xmlRealm.getName(), xmlRealm.getPath());

        final RealmUsersDefinition realmUsers = xmlRealm.getUsers();
        if (realmUsers != null) {
            for (RealmUserDefinition realmUser : realmUsers.getUsers()) {
                // Each user is added as a name and password string pair.
                config.addUser(realmUser.getName(), realmUser.getPassword());
            }
        }
    }

    private void loadHttpService(WebServerConfig webServerConfig, HttpServiceDefinition xmlConfig)
        throws ConfigException {

        // An HTTP service is created from its name, class and URL pattern, and any number may be
        // added to one web server.
        final HTTPServiceConfig config = webServerConfig.addHTTPService(
            xmlConfig.getName(),
            xmlConfig.getClazz(),
            xmlConfig.getUrlPattern());

        for (Property property : xmlConfig.getProperties()) {
            // Properties are passed through as name, type and value strings, in document order.
            config.addProperty(property.getName(), property.getType(), property.getValue());
        }

        // Debug is copied unconditionally; log and maximum inbound request size only when present.
        config.setDebug(xmlConfig.isDebug());

        final String stringValue = xmlConfig.getLog();
        if (stringValue != null) {
            config.setLog(stringValue);
        }

        final Integer integerValue = xmlConfig.getMaxInboundRequestSize();
        if (integerValue != null) {
            config.setMaximumInboundRequestSize(integerValue);
        }
    }
}
