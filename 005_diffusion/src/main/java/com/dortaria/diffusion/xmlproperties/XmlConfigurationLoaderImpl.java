package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.jaxb.FallbackNamespaceFilterFactory;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.xmlproperties.builtinschemas.ConfigurationType;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownSchemas;
import com.dortaria.diffusion.xmlproperties.datatypes.DataTypeConverterSingleton;
import com.dortaria.diffusion.xmlproperties.env.Env;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.transform.sax.SAXSource;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Loader for XML configuration objects.
 *
 */
@ThreadSafe
public final class XmlConfigurationLoaderImpl
    implements XmlConfigurationLoader {

    private static final Logger LOG =
        I18nLogger.getLogger(XmlConfigurationLoaderImpl.class);

    private final ClassLoader classLoader;

    private final JAXBContext jaxbContext;

    private final Path propertiesDirectory;

    /**
     * Constructor.
     *
     * @param bootstrapConfig Bootstrap configuration from the command line.
     * @param classLoader the class loader used by the entity to which this
     * XmlConfigurationLoader belongs
     * @throws ConfigException on failure
     */
    public XmlConfigurationLoaderImpl(
        final BootstrapConfig bootstrapConfig,
        final ClassLoader classLoader) throws ConfigException {

        this.classLoader = classLoader;

        propertiesDirectory = bootstrapConfig.getEtcDirectory();
        // Both fields must be set before the Env load below, because create reads
        // propertiesDirectory and jaxbContext.
        jaxbContext = KnownConfigurationTypes.createJAXBContext();

        // optionally load properties if present and set singleton
        try {
            // Env.xml is optional. Only MissingResourceException is caught, so a present but
            // invalid file still fails construction with ConfigException.
            final Env env =
                this.<Env>create(
                    Env.class,
                    KnownConfigurationTypes.ENV,
                    "Env.xml");
            // Replaces the process-wide converter, so each new loader resets token resolution for
            // everyone.
            DataTypeConverterSingleton.set(new DataTypeConverterImpl(env));
        } catch (MissingResourceException e) {
            // if properties are not provided no tokens can be resolved
            DataTypeConverterSingleton.set(new DataTypeConverterImpl());
        }
    }

    /**
     * Create a configuration source, checking routes in the following order:
     * 1. from the etc directory.
     * 2. from the system class loader.
     * 3. from the class loader given to this loader
     * 4. from within the current working directory
     *
     * @param name the file name for the source to be generated
     * @return a configuration source
     * @throws MissingResourceException if the file cannot be accessed
     */
    private ConfigurationSource createSource(String name)
        throws MissingResourceException {

        // The etc directory wins, so a file there overrides copies on the classpath or in the
        // working directory.
        final File file = propertiesDirectory.resolve(name).toFile();
        if (file.isFile()) {
            return new FileSource(file);
        }
        final URL systemResource = ClassLoader.getSystemResource(name);
        if (systemResource != null) {
            return new URLSource(systemResource);
        }
        final ConfigurationSource fromLoader =
            ClassLoaderSource.maybeCreate(
                this.classLoader,
                name);
        if (fromLoader != null) {
            return fromLoader;
        }

        // Resolved against the working directory; this is the last route before giving up.
        final File direct = new File(name);
        if (direct.isFile()) {
            return new FileSource(direct);
        }
        throw new MissingResourceException(
            "Could not find configuration file '" + name + "'");
    }

    @Override
    public <T> T create(
        Class<T> rootType,
        ConfigurationType configurationType,
        String name)
        throws MissingResourceException, ConfigException {

        return create(
            rootType,
            configurationType,
            createSource(name));
    }

    @Override
    public <T> T create(
        Class<T> rootType,
        ConfigurationType configurationType,
        File configuration)
        throws MissingResourceException, ConfigException {

        return create(
            rootType,
            configurationType,
            new FileSource(configuration));
    }

    /**
     * Load a root object from a configuration source, validating it against
     * the known schemas.
     *
     * @param rootType the class to which the root element will be mapped
     * @param configurationType the configuration type which should own the file
     * @param source the source from which the configuration will be drawn
     * @param <T> the type of the configuration object to be loaded
     * @return the configuration object to be loaded
     * @throws MissingResourceException if the file cannot be found
     * @throws ConfigException if the source cannot be read or there is a
     * JAXB failure while unmarshalling the configuration
     */
    private <T> T create(
        final Class<T> rootType,
        final ConfigurationType configurationType,
        final ConfigurationSource source)
            throws MissingResourceException, ConfigException {

        final byte[] bytes;
        // The whole source is read into memory so that the underlying stream is closed before
        // parsing starts. MissingResourceException from getInputStream passes through unchanged.
        try (InputStream in = source.getInputStream()) {
            bytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new ConfigException("Failed to read " + source, e);
        }

        final ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        final T result;

        try {
            final Unmarshaller unmarshaller =
                jaxbContext.createUnmarshaller();
            // Every document is validated against the known schemas. Any violation reaches
            // ValidationHandler, which aborts the parse, and that surfaces as ConfigException.
            unmarshaller.setSchema(
                KnownSchemas.KNOWN_SCHEMAS.getKnownSchemas());
            unmarshaller.setEventHandler(new ValidationHandler(source));

            // The SAX filter sits between the parser and the unmarshaller and is built from the
            // namespace tied to rootType.
            final XMLFilterImpl filter =
                FallbackNamespaceFilterFactory.createFallbackNamespaceFilter(
                    FallbackNamespaceFilterFactory.getNamespace(rootType));

            // The cast is unchecked because of erasure. A document whose root maps to another
            // class fails with ClassCastException only where the caller uses the result.
            result = (T) unmarshaller.unmarshal(
                new SAXSource(filter, new InputSource(input)));

        } catch (JAXBException e) {
            throw new ConfigException("Failed to parse " + source, e);
        } finally {
            IOUtils.closeQuietly(input);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "XMLPROPERTIES_LOADED_FROM",
                configurationType.getName(),
                source);
        }

        return result;
    }

    /**
     * Validation event handler that logs the message and stops unmarshalling.
     */
    private static final class ValidationHandler
        implements ValidationEventHandler {

        /** Configuration source being loaded. */
        private final ConfigurationSource source;

        /**
         * Constructor.
         * @param source configuration source being loaded
         */
        /* package */ ValidationHandler(
            final ConfigurationSource source) {

            this.source = source;
        }

        @Override
        public boolean handleEvent(
            final ValidationEvent validationEvent) {

            final ValidationEventLocator locator =
                validationEvent.getLocator();

            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "XMLPROPERTIES_HANDLE_EVENT",
                    source,
                    locator.getLineNumber(),
                    locator.getColumnNumber(),
                    validationEvent.getMessage());
            }

            // Returning false stops unmarshalling at the first event of any severity. That makes
            // unmarshal throw, so one warning rejects the whole file.
            return false;
        }
    }
}
