package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.licence.BootstrapConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Base of the classes that each hold one XML properties file, bound with
 * JAXB to the classes of the package that {@link #getJAXBPackageName()}
 * names and validated against the schema that {@link #getXSDName()} names.
 * <p>
 * The XML is loaded when first asked for. Files found by name in the
 * configuration directory are registered with the {@link XmlPropertiesManager};
 * files given explicitly are not.
 */
public abstract class XmlBaseProperties {

    private static final Logger LOG = LoggerFactory.getLogger(XmlBaseProperties.class);

    private static final String SCHEMA_LOCATION = "/com/dortaria/diffusion/xmlproperties/resources/";

    /**
     * The file read, or null if the properties came from a string.
     */
    private final File theFile;

    /**
     * Whether the file is read again when it has changed.
     */
    private final boolean isDynamic;

    private long theLastModified;

    private volatile Object theProperties;

    private volatile String theContents;

    /**
     * Constructor: for the file {@link #getPropertiesFileName()} in the
     * configuration directory, registered by name.
     */
    protected XmlBaseProperties() {
        theFile = new File(BootstrapConfig.getDefault().getConfigLocation(), getPropertiesFileName());
        isDynamic = false;
        XmlPropertiesManager.register(this);
    }

    /**
     * Constructor: for the given file.
     *
     * @param file the file to read
     * @param dynamic true to read the file again when it has changed
     */
    protected XmlBaseProperties(File file, boolean dynamic) {
        theFile = file;
        isDynamic = dynamic;
    }

    /**
     * Constructor: for the given XML.
     *
     * @param contents the XML
     */
    protected XmlBaseProperties(String contents) {
        theFile = null;
        isDynamic = false;
        theContents = contents;
    }

    /**
     * @return the name of the XML file, e.g. "Server.xml"
     */
    public abstract String getPropertiesFileName();

    /**
     * @return the package holding the JAXB classes of the file
     */
    public abstract String getJAXBPackageName();

    /**
     * @return the name of the schema of the file, e.g. "Server.xsd"
     */
    public abstract String getXSDName();

    /**
     * @return the name under which the properties are known, e.g. "Server"
     */
    public abstract String getPropertiesName();

    /**
     * @return true if the file must be present
     */
    public boolean isRequired() {
        return true;
    }

    /**
     * @return true if the file may be replaced with {@link #save(String)}
     */
    public boolean isReadWrite() {
        return true;
    }

    /**
     * @return true if the contents must not be shown to management clients
     */
    public boolean isPrivate() {
        return false;
    }

    /**
     * Called after each load; subclasses derive their own state from
     * {@link #getProperties()} here.
     */
    public void postLoad() {
    }

    /**
     * @return the file read, or null if the properties came from a string
     */
    public final File getFile() {
        return theFile;
    }

    /**
     * @return the root object bound from the file, or null if an optional
     *         file is absent
     */
    public final synchronized Object getProperties() {
        if (theProperties == null && theFile == null) {
            load(theContents);
        }
        else if (theFile != null &&
            (theProperties == null || isDynamic && theFile.lastModified() != theLastModified) &&
            (theFile.isFile() || isRequired())) {
            loadFile();
        }
        return theProperties;
    }

    /**
     * @return true unless an optional file is absent
     */
    public final boolean hasProperties() {
        return getProperties() != null;
    }

    /**
     * @return the XML text, or null if an optional file is absent
     */
    public final String getPropertyContents() {
        getProperties();
        return theContents;
    }

    /**
     * @return the text of the schema of the file, or null if it is not
     *         available
     */
    public final String getPropertiesXSD() {
        try (InputStream in = XmlBaseProperties.class.getResourceAsStream(SCHEMA_LOCATION + getXSDName())) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException ex) {
            LOG.warn("Cannot read schema {}", getXSDName(), ex);
            return null;
        }
    }

    /**
     * Checks XML against the schema and the JAXB classes of the file.
     *
     * @param contents the XML
     * @return true if the XML is valid
     */
    public final boolean validateString(String contents) {
        try {
            unmarshal(contents);
            return true;
        }
        catch (JAXBException | SAXException ex) {
            LOG.warn("Invalid {}: {}", getPropertiesFileName(), ex.toString());
            return false;
        }
    }

    /**
     * Replaces the file with the given XML and loads it.
     *
     * @param contents the XML
     * @return true if saved
     * @throws IOException if the file cannot be written
     */
    public final synchronized boolean save(String contents) throws IOException {
        if (!isReadWrite() || theFile == null) {
            return false;
        }
        if (!validateString(contents)) {
            return false;
        }
        Files.write(theFile.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        loadFile();
        return true;
    }

    /**
     * Logs that the file has been loaded.
     */
    public final void logLoadedMessage() {
        if (theProperties != null) {
            LOG.info("Loaded {}", theFile == null ? getPropertiesName() : theFile);
        }
    }

    /**
     * @return an unmarshaller for the JAXB classes of the file
     * @throws JAXBException if the JAXB classes cannot be bound
     */
    protected final Unmarshaller getUnmarshaller() throws JAXBException {
        return JAXBContext.newInstance(getJAXBPackageName(), getClass().getClassLoader()).createUnmarshaller();
    }

    /**
     * Replaces the root object, for subclasses that derive it in
     * {@link #postLoad()}.
     *
     * @param properties the new root object
     */
    protected final void setProperties(Object properties) {
        theProperties = properties;
    }

    private void loadFile() {
        try {
            theLastModified = theFile.lastModified();
            load(new String(Files.readAllBytes(theFile.toPath()), StandardCharsets.UTF_8));
            logLoadedMessage();
        }
        catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + theFile, ex);
        }
    }

    private void load(String contents) {
        try {
            theProperties = unmarshal(contents);
            theContents = contents;
        }
        catch (JAXBException | SAXException ex) {
            throw new IllegalStateException("Invalid " + getPropertiesFileName(), ex);
        }
        postLoad();
    }

    private Object unmarshal(String contents) throws JAXBException, SAXException {
        final Unmarshaller unmarshaller = getUnmarshaller();
        final URL schema = XmlBaseProperties.class.getResource(SCHEMA_LOCATION + getXSDName());
        if (schema != null) {
            final Schema xsd = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema);
            unmarshaller.setSchema(xsd);
        }
        return unmarshaller.unmarshal(new StreamSource(new StringReader(contents)));
    }
}
