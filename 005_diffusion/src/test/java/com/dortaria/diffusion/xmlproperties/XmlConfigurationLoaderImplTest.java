/*
 * Writes XML configuration files into a temporary Diffusion home and loads them through
 * XmlConfigurationLoaderImpl. A file is either loaded directly as a typed root or applied through
 * ApplyConfiguration into a ServerConfigImpl. A stub BootstrapConfig points home and etc at the
 * JUnit temporary directory, so each test starts from an etc that it fills itself. The tests cover
 * the shipped etc files and the stores they seed, the REST session token timeout, the connector's
 * ignore-errors addresses, rejection of an unknown element, and lookup through a supplied class
 * loader.
 */
package com.dortaria.diffusion.xmlproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.webserver.WebServers;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration files as the controller loads them: validated against the known schemas.
 */
class XmlConfigurationLoaderImplTest {

    /**
     * JUnit creates a fresh directory for each test and injects it here before the test method
     * runs, so bootstrap() can read it.
     */
    @TempDir
    Path home;

    /**
     * Only the home and etc paths point anywhere; the license, ext and keystore paths are null and
     * the properties are empty.
     */
    private BootstrapConfig bootstrap() {
        return new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
    }

    /**
     * Each call builds a new loader from a fresh bootstrap, with the test class's own class loader
     * for finding resources.
     */
    private XmlConfigurationLoaderImpl loader() throws ConfigException {
        return new XmlConfigurationLoaderImpl(bootstrap(), getClass().getClassLoader());
    }

    /**
     * Wraps the given XML fragment as the body of one connector named "client" in
     * etc/Connectors.xml, then loads it as Connectors against the CONNECTORS schema;
     * createDirectories does nothing if etc already exists.
     */
    private Connectors connectors(String connector) throws Exception {
        Files.createDirectories(home.resolve("etc"));
        Files.writeString(home.resolve("etc/Connectors.xml"),
            "<connectors xmlns=\"http://www.dortaria.com/diffusion/configuration/connectors\">"
                + "<connector name=\"client\">" + connector + "</connector></connectors>");
        return loader().create(Connectors.class, KnownConfigurationTypes.CONNECTORS, "Connectors.xml");
    }

    /**
     * The repository's {@code etc}, copied: every XML file loads as its type and as the
     * controller applies it, and the stores give the principal and roles the README names.
     */
    @Test
    void loadsEachShippedFileOfEtc() throws Exception {
        final Path etc = Files.createDirectories(home.resolve("etc"));
        final List<Path> shipped;
        // Paths.get("etc") is resolved against the working directory, so the repository's etc must
        // be found there; try-with-resources closes the stream that Files.list opens.
        try (Stream<Path> files = Files.list(Paths.get("etc"))) {
            shipped = files.collect(Collectors.toList());
        }
        for (Path file : shipped) {
            Files.copy(file, etc.resolve(file.getFileName()));
        }
        final XmlConfigurationLoaderImpl loader = loader();
        // Keys are the file names this test knows how to treat; the two store files map to empty
        // strings because they are read later by the store classes, not by the loader.
        final Map<String, Object> roots = new HashMap<>();
        roots.put("Server.xml", loader.create(Server.class, KnownConfigurationTypes.SERVER, "Server.xml"));
        roots.put("WebServer.xml", loader.create(WebServers.class, KnownConfigurationTypes.WEB_SERVERS, "WebServer.xml"));
        roots.put("Security.store", "");
        roots.put("SystemAuthentication.store", "");
        // Comparing the key set with the copied file names makes any file added to or removed from
        // etc without a matching entry here fail the test.
        assertEquals(roots.keySet(), shipped.stream().map(f -> f.getFileName().toString()).collect(Collectors.toSet()));

        final ServerConfigImpl config = new ServerConfigImpl();
        new ApplyConfiguration(loader).configureServer(config, new Properties());
        assertEquals(1, config.getSecurity().getAuthenticationHandlers().size());
        // The shipped configuration is expected to give exactly one authentication handler and a
        // first web server named "default".
        assertEquals("default", config.getWebServers().get(0).getName());
        // HTTP services are matched before a rest-service: none takes the REST login or gateway control paths
        config.getWebServers().get(0).getHTTPServices().forEach(service -> assertFalse(
            "/rest/login".matches(service.getUrlPattern()) || "/rest/gateway/control/v1/clients".matches(service.getUrlPattern())));

        final BootstrapConfig bootstrap = bootstrap();
        // The store objects are built from the same kind of bootstrap and from the configuration
        // just applied, and start() is called on each before they are queried.
        final DirectoriesImpl directories = new DirectoriesImpl(bootstrap, config);
        final SecurityStoreImpl security = new SecurityStoreImpl(bootstrap, directories);
        final SystemAuthenticationStoreImpl principals = new SystemAuthenticationStoreImpl(
            bootstrap, directories, new PasswordSchemesImpl(config.getSecurity().getSystemAuthenticationHandler()));
        security.start();
        principals.start();
        // Both the anonymous principal "" and "admin" are expected to get just the CLIENT default
        // role.
        assertEquals(Set.of("CLIENT"), new DefaultRolesImpl(security).forPrincipal(""));
        assertEquals(Set.of("CLIENT"), new DefaultRolesImpl(security).forPrincipal("admin"));
        // The right password is expected to allow admin with a $Roles property, and a wrong one to
        // be denied.
        assertEquals("{$Roles=\"ADMINISTRATOR\"}", authenticate(principals.newAuthenticator(), "password"));
        assertEquals("deny", authenticate(principals.newAuthenticator(), "wrong"));
    }

    /**
     * Turns the callback outcome into a string: allow with properties appends the map's text, and
     * every other outcome appends its own name. The builder is read as soon as authenticate
     * returns, so this only records a callback made before that return; if none is made, the
     * result is empty.
     */
    private static String authenticate(Authenticator authenticator, String password) {
        final StringBuilder result = new StringBuilder();
        authenticator.authenticate("admin", CredentialsImpl.createPasswordCredentials(password),
            Map.of(), Map.of(), new Authenticator.Callback() {
                public void allow(Map<String, String> properties) { result.append(properties); }
                public void allow() { result.append("allow"); }
                public void deny() { result.append("deny"); }
                public void abstain() { result.append("abstain"); }
            });
        return result.toString();
    }

    @Test
    void keepsTheRestSessionTokenTimeoutInMilliseconds() throws Exception {
        Files.createDirectories(home.resolve("etc"));
        // The web server holds only a rest-service, which sets the session token timeout and one
        // gateway-control REST API.
        Files.writeString(home.resolve("etc/WebServer.xml"),
            "<web-servers xmlns=\"http://www.dortaria.com/diffusion/configuration/webserver\"><web-server name=\"default\">"
                + "<rest-service><session-token-timeout>20000</session-token-timeout>"
                + "<rest-apis><rest-api type=\"GATEWAY_CONTROL\"/></rest-apis></rest-service></web-server></web-servers>");
        final ServerConfigImpl config = new ServerConfigImpl();
        new ApplyConfiguration(loader()).configureServer(config, new Properties());
        // The 20000 written in the file is expected to reach the REST service configuration
        // unchanged as milliseconds.
        assertEquals(20000L,
            ((RestServiceConfigImpl) config.getWebServers().get(0).getRestServiceConfig()).getSessionTokenTimeoutInMs());
    }

    @Test
    void givesTheConnectorTheAddressesToIgnoreErrorsFrom() throws Exception {
        // The ignore-errors-from list holds one IPv4 and one IPv6 address, and the config is
        // expected to keep them in that order.
        connectors("<port>9999</port><socket-conditioning/>"
            + "<ignore-errors-from><ip-address>127.0.0.1</ip-address><ip-address>::1</ip-address></ignore-errors-from>");
        // A web server with only a name is written next to the connectors file before the
        // configuration is applied.
        Files.writeString(home.resolve("etc/WebServer.xml"),
            "<web-servers xmlns=\"http://www.dortaria.com/diffusion/configuration/webserver\"><web-server name=\"default\"/></web-servers>");
        final ServerConfigImpl config = new ServerConfigImpl();
        new ApplyConfiguration(loader()).configureServer(config, new Properties());
        assertEquals(List.of("127.0.0.1", "::1"), config.getConnectors().get(0).getIgnoreErrorsFrom());
    }

    @Test
    void acceptsTheModelsFormAndRefusesAnElementItLacks() throws Exception {
        final String form = "<port>9999</port><socket-conditioning/>";
        // The minimal connector, with a port and an empty socket-conditioning element, is loaded
        // as it stands.
        assertEquals(Integer.valueOf(9999), connectors(form).getConnectors().get(0).getPort());

        // Adding one unknown element is expected to fail parsing, with the cause naming that
        // element.
        final ConfigException refused =
            assertThrows(ConfigException.class, () -> connectors(form + "<bogus/>"));
        assertTrue(refused.getMessage().startsWith("Failed to parse"), refused.getMessage());
        assertTrue(String.valueOf(refused.getCause()).contains("bogus"), String.valueOf(refused.getCause()));
    }

    @Test
    void loadsAFileThatOnlyTheGivenClassLoaderOffers() throws Exception {
        Files.createDirectories(home.resolve("etc"));
        // etc is created but left empty, so Connectors.xml can only come from lib.
        final Path lib = Files.createDirectories(home.resolve("lib"));
        Files.writeString(lib.resolve("Connectors.xml"),
            "<connectors xmlns=\"http://www.dortaria.com/diffusion/configuration/connectors\">"
                + "<connector name=\"client\"><port>9999</port><socket-conditioning/></connector></connectors>");
        // A null parent means the URLClassLoader sees only lib and not the test classpath;
        // try-with-resources closes it after use.
        try (URLClassLoader classLoader = new URLClassLoader(new URL[] {lib.toUri().toURL()}, null)) {
            final Connectors connectors = new XmlConfigurationLoaderImpl(bootstrap(), classLoader)
                .create(Connectors.class, KnownConfigurationTypes.CONNECTORS, "Connectors.xml");
            assertEquals(Integer.valueOf(9999), connectors.getConnectors().get(0).getPort());
        }
    }
}
