/*
 * Reads the web-server XML configuration and copies it into the server's configuration objects. If
 * the resource is missing, configure logs at debug level and adds nothing. Otherwise each
 * web-server definition becomes a WebServerConfig, and its client service, file service, HTTP
 * services and REST service are applied in that order. The file service descends further into
 * virtual hosts, caches and realms. Optional XML values are applied only when non-null, so a
 * setting left out of the XML leaves the config object untouched, while debug flags are copied
 * unconditionally. A ConfigException from any setter propagates and stops processing of all later
 * definitions, but entries already added to the server remain.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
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
import com.dortaria.diffusion.xmlproperties.webserver.RestApi;
import com.dortaria.diffusion.xmlproperties.webserver.RestApis;
import com.dortaria.diffusion.xmlproperties.webserver.RestServiceDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.VirtualHostDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.WebServerDefinition;
import com.dortaria.diffusion.xmlproperties.webserver.WebServers;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Helper class used by {@link ApplyConfiguration} to apply web-server
 * configuration.
 */
@Immutable
final class ApplyWebServerConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = I18nLogger.getLogger(ApplyWebServerConfiguration.class);

    @Override
    public void configure(
        XmlConfigurationLoader configurer,
        ServerConfigImpl server) throws ConfigException {
        WebServers webServers;
        // A missing WebServer.xml is not treated as an error: the exception is caught and only its
        // message is logged.
        try {
            webServers =
                configurer.create(
                    WebServers.class,
                    KnownConfigurationTypes.WEB_SERVERS,
                    "WebServer.xml");
        } catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }
        // Definitions are processed in document order. If one throws, the earlier web servers have
        // already been added to the server configuration and stay there.
        for (WebServerDefinition webServer : webServers.getWebServers()) {
            configureWebServer(server, webServer);
        }
    }

    private void configureWebServer(
        ServerConfigImpl serverConfig, WebServerDefinition xmlWebServer)
        throws ConfigException {
        // The web server is registered first so that every service below attaches to this
        // WebServerConfig.
        WebServerConfig config =
            serverConfig.addWebServer(xmlWebServer.getName());
        ClientServiceDefinition clientService =
            xmlWebServer.getClientService();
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
        RestServiceDefinition restServiceDefinition = xmlWebServer.getRestService();
        if (restServiceDefinition != null) {
            configureRestApi(config, restServiceDefinition);
        }
    }

    private void configureRestApi(
        WebServerConfig webServerConfig, RestServiceDefinition restServiceDefinition
    ) throws ConfigException {
        // addRestApiConfig and setSessionTokenTimeoutInMs are called through the implementation
        // type, so this cast fails with ClassCastException if the setter returns another
        // implementation. The REST service config is already set before the emptiness check below
        // can throw.
        RestServiceConfigImpl restServiceConfig = (RestServiceConfigImpl) webServerConfig.setRestServiceConfig();
        RestApis restApiServices = restServiceDefinition.getRestApis();
        // A REST service element whose APIs are absent, or whose API list is empty, is rejected
        // with a ConfigException instead of silently enabling an unusable service.
        if (restApiServices != null && !restApiServices.getRestApis().isEmpty()) {
            for (RestApi restApi : restApiServices.getRestApis()) {
                // valueOf needs the XML enum's string value to match a RestApiType constant name
                // exactly. A mismatch throws IllegalArgumentException, not ConfigException.
                RestServiceConfig.RestApiConfig restApiConfig = restServiceConfig.addRestApiConfig(
                    RestServiceConfig.RestApiType.valueOf(restApi.getType().value())
                );
                restApiConfig.setDebug(restApi.isDebug());
                Integer maxInboundRequestSize = restApi.getMaxInboundRequestSize();
                if (maxInboundRequestSize != null) {
                    restApiConfig.setMaximumInboundRequestSize(maxInboundRequestSize);
                }
            }

            // The value is in milliseconds.
            Long sessionTokenTimeoutInMillis = restServiceDefinition.getSessionTokenTimeout();
            // The timeout is passed through without unit conversion, and only when the element is
            // present.
            if (sessionTokenTimeoutInMillis != null) {
                restServiceConfig.setSessionTokenTimeoutInMs(sessionTokenTimeoutInMillis);
            }
        } else {
            throw new ConfigException("At least one REST API should be configured to enable the REST service");
        }
    }

    private static void configureClientService(
        WebServerConfig webServerConfig, ClientServiceDefinition xmlConfig)
            throws ConfigException {
        // The client service config is created under the XML name before its optional attributes
        // are applied to it.
        ClientServiceConfig config =
            webServerConfig.setClientService(xmlConfig.getName());
        String corsOrigin = xmlConfig.getCorsOrigin();
        if (corsOrigin != null) {
            config.setCORSOrigin(corsOrigin);
        }
        config.setDebug(xmlConfig.isDebug());
        Integer maxInboundRequestSize =
            xmlConfig.getMaxInboundRequestSize();
        if (maxInboundRequestSize != null) {
            config.setMaximumInboundRequestSize(maxInboundRequestSize);
        }
        Long messageSequenceTimeout =
            xmlConfig.getMessageSequenceTimeout();
        if (messageSequenceTimeout != null) {
            config.setMessageSequenceTimeout(messageSequenceTimeout);
        }
        String webSocketOrigin = xmlConfig.getWebsocketOrigin();
        if (webSocketOrigin != null) {
            config.setWebsocketOrigin(webSocketOrigin);
        }
        // The Boolean wrapper is nullable here, so an omitted element leaves the cookie setting as
        // it was rather than forcing false.
        Boolean isCookieDisabled = xmlConfig.isDisableCookies();
        if (isCookieDisabled != null) {
            config.setCookieDisabled(isCookieDisabled);
        }
    }

    private static void configureFileService(
        WebServerConfig webServerConfig, FileServiceDefinition xmlConfig)
            throws ConfigException {
        FileServiceConfig config =
            webServerConfig.setFileService(xmlConfig.getName());
        // All virtual hosts are added before the write timeout is set. A failure in any virtual
        // host aborts the method before the timeout is applied.
        for (VirtualHostDefinition virtualHost : xmlConfig.getVirtualHosts()) {
            configureVirtualHost(config, virtualHost);
        }
        Long writeTimeout = xmlConfig.getWriteTimeout();
        if (writeTimeout != null) {
            config.setWriteTimeout(writeTimeout);
        }
    }

    private static void configureVirtualHost(
        FileServiceConfig fileServiceConfig,
        VirtualHostDefinition xmlConfig)
            throws ConfigException {
        // The name, host, document root and home page are passed positionally to create the host,
        // and the remaining settings are applied to the returned config.
        VirtualHostConfig config = fileServiceConfig.addVirtualHost(
            xmlConfig.getName(),
            xmlConfig.getHost(),
            xmlConfig.getDocumentRoot(),
            xmlConfig.getHomePage());
        // The cache is optional. When present, its values are written into the cache object the
        // virtual host already owns, not into a new one.
        CacheDefinition xmlCache = xmlConfig.getCache();
        if (xmlCache != null) {
            configureVirtualHostCache(config, xmlCache);
        }
        RealmsDefinition realms = xmlConfig.getRealms();
        // The realms wrapper may be absent. Each realm is added with its users before the host's
        // scalar settings below are applied.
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

    private static void configureVirtualHostCache(
        VirtualHostConfig virtualHostConfig,
        CacheDefinition xmlCache)
            throws ConfigException {
        // getCache supplies the existing cache config, so only the limits given in the XML replace
        // its current values.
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

    private static void configureVirtualHostRealm(
        VirtualHostConfig virtualHostConfig, RealmDefinition xmlRealm)
            throws ConfigException {
        VirtualHostRealmConfig config =
            virtualHostConfig.addRealm(
                xmlRealm.getName(), xmlRealm.getPath());
        RealmUsersDefinition realmUsers = xmlRealm.getUsers();
        if (realmUsers != null) {
            // Users are added in XML order with name and password exactly as read. Any duplicate
            // handling is left to addUser.
            for (RealmUserDefinition realmUser :
                    realmUsers.getUsers()) {
                config.addUser(
                    realmUser.getName(),
                    realmUser.getPassword());
            }
        }
    }

    /**
     * This method is an instance method, unlike its siblings, because it uses the logger for the
     * deprecation warning.
     */
    private void configureHttpService(
        WebServerConfig webServerConfig, HttpServiceDefinition xmlConfig)
            throws ConfigException {
        HTTPServiceConfig config =
            webServerConfig.addHTTPService(
                xmlConfig.getName(),
                xmlConfig.getClazz(),
                xmlConfig.getUrlPattern());
        // Properties are added in XML order as name, type and value, as read from the XML.
        for (Property property : xmlConfig.getProperties()) {
            config.addProperty(
                property.getName(),
                property.getType(),
                property.getValue());
        }
        config.setDebug(xmlConfig.isDebug());
        // The log element is still read, but only to warn that it is deprecated. Its value is
        // never applied to the HTTP service config.
        String logFile = xmlConfig.getLog();
        if (logFile != null) {
            log.warn("XMLPROPERTIES_DEPRECATED_ELEMENT", "http-service.log", "WebServer");
        }
        Integer maxInboundRequestSize =
            xmlConfig.getMaxInboundRequestSize();
        // The request size limit is applied only when given, so otherwise the HTTP service keeps
        // its existing limit.
        if (maxInboundRequestSize != null) {
            config.setMaximumInboundRequestSize(maxInboundRequestSize);
        }
    }
}
