/*
 * Builds the server configuration by running a fixed sequence of loaders over one shared
 * ServerConfigImpl. Each loader is paired with a properties object for its own XML file. The order
 * is logging, then statistics, then connection types, then server settings, and finally mimes,
 * management, web server, connectors and publishers. Connection types are not read through a
 * loader: they come from a bundled definitions file and are turned into ConnectionTypeImpl objects
 * here. A separate entry point, loadAliases, turns the entries of an aliases file into HTTPAlias
 * objects whose destinations are resolved against the server base directory.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeImpl;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypes;
import com.dortaria.diffusion.logs.InternalLogs;
import com.dortaria.diffusion.logs.SLF4JLogger;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.logs.ServerLogProviderImpl;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAlias;
import com.dortaria.diffusion.xmlproperties.aliases.Alias;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.connectiontypes.ConnectionTypeDefinition;
import com.dortaria.diffusion.xmlproperties.connectiontypes.ConnectionTypeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for configuring an {@link com.dortaria.diffusion.api.config.ServerConfig} object from an XML files.
 *
 */
public class XmlConfigLoader {

    /**
     * Empty private constructor.
     */
    private XmlConfigLoader() {
    }

    /**
     * Loads the XML files and returns the server configuration that was loaded.
     * @return ServerConfig The loaded server configuration.
     * @throws ConfigException If a problem occurs.
     */
    public static ServerConfig loadServer() throws ConfigException {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // The instance is registered before any loader runs, so DiffusionVM.INSTANCE refers to the
        // same object that the following steps fill in.
        DiffusionVM.INSTANCE.setConfig(serverConfig);

        // This logging stuff needs to be loaded first.
        new XmlLoggingConfigLoader().load(serverConfig, new XmlLogProperties());
        // Only when InternalLogs has no provider yet is the server provider installed and
        // SLF4JLogger.invalidateLoggers called. If a provider is already available, both steps are
        // skipped.
        final ServerLogProviderImpl logProvider = ServerLogProvider.instance();
        if (!InternalLogs.isAvailable()) {
            InternalLogs.setLogProvider(logProvider);
            SLF4JLogger.invalidateLoggers();
        }

        new XmlStatisticsConfigLoader().load(serverConfig, new XmlStatisticsProperties());

        // Load the connection types before the server configuration.
        loadConnectionTypes(serverConfig);
        // This runs after loadConnectionTypes, so the server settings load with the full set of
        // connection types already present in serverConfig.
        new XmlServerConfigLoader().load(serverConfig, new XmlServerProperties());

        // Load the remaining configuration.
        new XmlMimesConfigLoader().load(serverConfig, new XmlMimeProperties());
        new XmlManagementConfigLoader().load(serverConfig, new XmlManagementProperties());
        new XmlWebServerConfigLoader().load(serverConfig, new XmlWebServerProperties());
        new XmlConnectorsConfigLoader().load(serverConfig, new XmlConnectorProperties());
        new XmlPublishersConfigLoader().load(serverConfig, new XmlPublishersProperties());
        return serverConfig;
    }

    /**
     * Load connection types in to the server config.
     * @param serverConfig The server config to load into.
     */
    private static void loadConnectionTypes(final ServerConfigImpl serverConfig) {
        // The collection owned by serverConfig is appended to in the order of the definitions
        // file; nothing is cleared first.
        final ConnectionTypes connectionTypes = serverConfig.getConnectionTypes();

        // Unlike the aliases and policy properties, this object takes no File; it names its own
        // resource path.
        final XmlConnectionTypes connectionTypesXml = new XmlConnectionTypes();
        final List<ConnectionTypeDefinition> definitions =
                ((ConnectionTypeList) connectionTypesXml.getProperties()).getConnectionTypes();
        // Each boolean flag on a definition adds exactly one category. For example, a definition
        // with client and socket set gets CLIENT and SOCKET and nothing else. A definition with no
        // flags set is still added, with no categories.
        for (ConnectionTypeDefinition definition: definitions) {
            final ConnectionTypeImpl connectionType = new ConnectionTypeImpl(
                definition.getDisplayName(),
                definition.getByteSignature(),
                definition.getHeaderValue(),
                definition.getUid()
            );
            if (definition.isClient()) {
                connectionType.addCategory(ConnectionCategory.CLIENT);
            }
            if (definition.isEvent()) {
                connectionType.addCategory(ConnectionCategory.EVENT);
            }
            if (definition.isPublisher()) {
                connectionType.addCategory(ConnectionCategory.PUBLISHER);
            }
            if (definition.isSocket()) {
                connectionType.addCategory(ConnectionCategory.SOCKET);
            }
            if (definition.isHttp()) {
                connectionType.addCategory(ConnectionCategory.HTTP);
            }
            if (definition.isUdp()) {
                connectionType.addCategory(ConnectionCategory.UDP);
            }
            if (definition.isBrowser()) {
                connectionType.addCategory(ConnectionCategory.BROWSER);
            }
            if (definition.isPlugin()) {
                connectionType.addCategory(ConnectionCategory.PLUGIN);
            }
            if (definition.isWebsocket()) {
                connectionType.addCategory(ConnectionCategory.WEBSOCKET);
            }
            if (definition.isMobile()) {
                connectionType.addCategory(ConnectionCategory.MOBILE);
            }
            if (definition.isComet()) {
                connectionType.addCategory(ConnectionCategory.COMET);
            }
            connectionTypes.add(connectionType);
        }
    }

    /**
     * Process the Aliases.xml file and return a list of HTTPAlias objects.
     * @param baseDirectory The base directory of the server.
     * @param aliasFile The Aliases.xml file.
     * @return HTTPAlias objects.
     * @throws DiffusionException if a problem occurs.
     */
    public static List<HTTPAlias> loadAliases(
        File baseDirectory,
        File aliasFile
        ) throws DiffusionException {
        // The caller supplies the aliases file explicitly, rather than it being found by name.
        final XmlAliasesProperties properties = new XmlAliasesProperties(aliasFile);
        final List<Alias> aliases = ((Aliases) properties.getProperties()).getAlias();
        final List<HTTPAlias> httpAliases = new ArrayList<HTTPAlias>();
        for (Alias alias: aliases) {
            // A relative destination is joined onto the base directory; for example, base "/srv"
            // and destination "html" give "/srv/html". The third constructor argument is always
            // null here.
            final HTTPAlias httpAlias = new HTTPAlias(
                alias.getSource(),
                new File(baseDirectory, alias.getDestination()).getPath(),
                null);
            httpAliases.add(httpAlias);
        }
        // An aliases file with no entries yields an empty list.
        return httpAliases;
    }
}
