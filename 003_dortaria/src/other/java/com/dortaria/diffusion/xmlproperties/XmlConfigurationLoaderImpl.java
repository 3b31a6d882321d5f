/*
 * Locates XML configuration resources, validates them against the known schemas and unmarshals
 * them with JAXB into typed objects. Construction at once loads Env.xml through the same path and
 * installs a DataTypeConverterImpl built from it into DataTypeConverterSingleton. Both public
 * create methods funnel into a private create that buffers the whole source in memory, unmarshals
 * from that buffer through a namespace filter, optionally publishes the raw text to server event
 * listeners, and logs where the configuration came from.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.XMLPropertiesImpl;
import com.dortaria.diffusion.publisher.events.XMLPropertiesLoadedEvent;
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
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.transform.sax.SAXSource;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;

/**
 * Utility implementation of a configuration loader.
 * <p>
 * It will search for the named file starting in the following locations:
 * <ol>
 * <li>The properties directory provided on creation.
 * <li>The class path.
 * <li>The current working directory.
 * </ol>
 * <p>
 * Load xml properties.
 */
@Immutable
public final class XmlConfigurationLoaderImpl implements XmlConfigurationLoader {
    private static final Logger LOG = LoggerFactory.getLogger(XmlConfigurationLoaderImpl.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Built once per loader; a new Unmarshaller is created from it for every load.
     */
    private final JAXBContext jaxbContext;
    /**
     * May be null, in which case the directory step of the search is skipped.
     */
    private final File propertiesDirectory;
    private final ServerEventManager serverEventManager;

    /**
     * Constructor.
     *
     * @param serverEventManager
     *            the server event manager
     * @param propertiesDirectory
     *            directory to search XML configuration files or null
     * @throws ConfigException If there is a problem parsing the Env.xml
     */
    public XmlConfigurationLoaderImpl(
        final ServerEventManager serverEventManager,
        final File propertiesDirectory) throws ConfigException {
        this.propertiesDirectory = propertiesDirectory;
        this.serverEventManager = serverEventManager;
        // All three fields must be set before the Env.xml load below, because create reads them.
        this.jaxbContext = KnownConfigurationTypes.createJAXBContext();
        try {
            // A malformed Env.xml raises ConfigException out of the constructor; only a missing
            // one is tolerated.
            Env env = create(Env.class, KnownConfigurationTypes.ENV, "Env.xml");
            DataTypeConverterSingleton.set(new DataTypeConverterImpl(env));
        } catch (MissingResourceException e) {
        	// Without Env.xml the converter holds no properties, so any {name} token met later
        	// throws when resolved.
        	DataTypeConverterSingleton.set(new DataTypeConverterImpl());
        }
    }

    /**
     * Search order, first match wins: a regular file under propertiesDirectory, a system class
     * path resource, a resource from the DiffusionVM class loader, then a file relative to the
     * working directory. For example, an Env.xml present both in the directory and on the class
     * path is read from the directory.
     */
    private ConfigurationSource createSource(final String resourceName) throws MissingResourceException {
        if (propertiesDirectory != null) {
            final File file = new File(propertiesDirectory, resourceName);
            // isFile rejects directories and absent paths, so the search continues.
            if (file.isFile()) {
                return new FileSource(file);
            }
        }
        URL systemResource = ClassLoader.getSystemResource(resourceName);
        if (systemResource != null) {
            return new URLSource(systemResource);
        }
        ConfigurationSource resource = ClassLoaderSource.maybeCreate(resourceName);
        if (resource != null) {
        	return resource;
        }
        final File file = new File(resourceName);
        if (file.isFile()) {
            return new FileSource(file);
        }
        throw new MissingResourceException(
                "Could not find confguration file '" + resourceName + "'");
    }

    @Override
    public <T> T create(
        final Class<T> type,
        final ConfigurationType configurationType,
        final String resourceName) throws MissingResourceException, ConfigException {
        // Loads by resource name publish a loaded event; explicit files given to the other
        // overload do not.
        return create(type, configurationType, createSource(resourceName), true);
    }

    @Override
    public <T> T create(
        final Class<T> type,
        final ConfigurationType configurationType,
        final File input) throws MissingResourceException, ConfigException {
        // The file is used as given without searching; if it does not exist, FileSource reports
        // MissingResourceException when read.
        return create(type, configurationType, new FileSource(input), false);
    }

    @SuppressWarnings("unchecked")
    private <T> T create(
        final Class<T> type,
        final ConfigurationType configurationType,
        final ConfigurationSource source,
        final boolean notifyXMLPropertiesLoadedEvent) throws MissingResourceException, ConfigException {
        final InputStream configInputStream = source.getInputStream();
        final byte[] bytes;
        try {
            // Buffering lets the source stream close at once and keeps the same bytes for the
            // event text.
            bytes = IOUtils.toByteArray(configInputStream);
        } catch (IOException e) {
            throw new ConfigException("Failed to read " + source, e);
        } finally {
            IOUtils.closeQuietly(configInputStream);
        }
        final InputStream input = new ByteArrayInputStream(bytes);
        final T result;
        try {
        	// Schema validation together with ValidationHandler means a validation event stops the
        	// unmarshal with a JAXBException, reported as ConfigException.
        	final Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
        	unMarshaller.setSchema(KnownSchemas.KNOWN_SCHEMAS.getKnownSchemas());
        	unMarshaller.setEventHandler(new ValidationHandler(source));
        	// The filter is derived from the namespace associated with the requested type and sits
        	// between the SAX parser and JAXB.
        	XMLFilter filter = FallbackNamespaceFilterFactory.createFallbackNamespaceFilter(FallbackNamespaceFilterFactory.getNamespace(type));
            // The cast is unchecked, so a document whose root maps to another class surfaces as
            // ClassCastException at the caller.
            result = (T) unMarshaller.unmarshal(new SAXSource(filter, new InputSource(input)));
        } catch (final JAXBException e) {
            throw new ConfigException("Failed to parse " + source, e);
        } finally {
            IOUtils.closeQuietly(input);
        }
        // The text is decoded as UTF-8 whatever encoding the XML declares, and only when a
        // listener exists.
        if (notifyXMLPropertiesLoadedEvent && serverEventManager.hasXMLPropertiesListeners()) {
            String content = new String(bytes, UTF8);
            serverEventManager.notify(new XMLPropertiesLoadedEvent(new XMLPropertiesImpl(configurationType, content)));
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(
                    I18nUtils.getText(
                            "XMLPROPERTIES_LOADED_FROM"),
                            configurationType.getName(),
                            source);
        }
        return result;
    }

    /**
     * Logs each validation event with its source, line and column, and returns false so JAXB stops
     * at the first one.
     */
    private static final class ValidationHandler implements
            ValidationEventHandler {
        private final ConfigurationSource source;

        ValidationHandler(final ConfigurationSource source) {
            this.source = source;
        }

        @Override
        public final boolean handleEvent(final ValidationEvent e) {
        	ValidationEventLocator locator = e.getLocator();
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        I18nUtils.getText(
                                "XMLPROPERTIES_HANDLE_EVENT"),
                                source,
                                locator.getLineNumber(),
                                locator.getColumnNumber(),
                                e.getMessage());
            }
            return false;
        }
    }
}
