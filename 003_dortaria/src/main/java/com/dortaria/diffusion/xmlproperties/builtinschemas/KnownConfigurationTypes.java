/*
 * Maps each built-in configuration kind to a name and to the JAXB root class used to bind its XML.
 * The name also forms the file name of a classpath schema, which getSchemaText reads and returns
 * as UTF-8 text. createJAXBContext gathers every constant's root class into one JAXB context, so a
 * single context can bind any of these documents.
 */
package com.dortaria.diffusion.xmlproperties.builtinschemas;

import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.logs.Logs;
import com.dortaria.diffusion.xmlproperties.management.Management;
import com.dortaria.diffusion.xmlproperties.mime.Mimes;
import com.dortaria.diffusion.xmlproperties.publishers.Publishers;
import com.dortaria.diffusion.xmlproperties.replication.Replication;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.statistics.Statistics;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.SubscriptionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.webserver.WebServers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Built in known configuration types
 */
public enum KnownConfigurationTypes implements ConfigurationType {

    ALIASES("Aliases", Aliases.class),
    CONNECTION_VALIDATION_POLICY("ConnectionValidationPolicy", ConnectionValidationPolicies.class),
    CONNECTORS("Connectors", Connectors.class),
    ENV("Env", Env.class),
    LOGS("Logs", Logs.class),
    MANAGEMENT("Management", Management.class),
    MIME("Mime", Mimes.class),
    PUBLISHERS("Publishers", Publishers.class),
    REPLICATION("Replication", Replication.class),
    SERVER("Server", Server.class),
    STATISTICS("Statistics", Statistics.class),
    SUBSCRIPTION_VALIDATION_POLICY("SubscriptionValidationPolicy", SubscriptionValidationPolicies.class),
    /**
     * The name here is "WebServer", not "WebServers", so the schema read is WebServer.xsd, the
     * same file listed in KnownSchemas.
     */
    WEB_SERVERS("WebServer", WebServers.class);

    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than relative to this package; the trailing slash separates the directory from the name
     * appended in getSchemaText.
     */
    private static final String XSD_PACKAGE_NAME = "/com/dortaria/diffusion/xmlproperties/resources/";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String name;
    private final Class<?> rootType;

    private KnownConfigurationTypes(String name, Class<?> rootType) {
        this.name = name;
        this.rootType = rootType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public final String getSchemaText() {
        // For MIME the name is "Mime", giving
        // "/com/dortaria/diffusion/xmlproperties/resources/Mime.xsd".
        String resourceName =  XSD_PACKAGE_NAME + name + ".xsd";
        // getResourceAsStream returns null when no resource has this name, so each schema must be
        // packaged under exactly this path.
        InputStream in = getClass().getResourceAsStream(resourceName);

        final byte[] bytes;
        try {
            bytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new AssertionError(e); // should not happen with a known resource
        } finally {
            // Closing in finally releases the stream whether the read succeeds or throws.
            IOUtils.closeQuietly(in);
        }

        final String schemaString = new String(bytes, UTF8);
        return schemaString;
    }

    /**
     * Create the JAXB context
     *
     * @return context
     */
    public static JAXBContext createJAXBContext() {
        final KnownConfigurationTypes[] values = values();
        // There is one slot per constant, filled in declaration order; with the thirteen constants
        // above this is an array of thirteen classes.
        final Class<?>[] classes = new Class[values.length];

        for (int i = 0; i < values.length; i++) {
            classes[i] = values[i].rootType;
        }

        final JAXBContext jaxbContext;
        try {
            jaxbContext = JAXBContext.newInstance(classes);
        } catch (JAXBException e) {
            // JAXBException is checked, so it is rethrown as an Error and callers need no handler.
            throw new AssertionError(e); // should not happen
        }

        return jaxbContext;
    }
}
