/*
 * Creates record metadata nodes and converts them to and from XML. The content and record helpers
 * check their arrays, feed each element to a builder and build it. The field helpers chain a
 * builder, optionally set a default value, then build. Encoding turns a node into its JAXB tree
 * and marshals it with the current thread's marshaller. Decoding parses through a SAX reader that
 * has external entities turned off, then maps the JAXB class, and for fields the data type, back
 * to the matching implementation. The class holds no fields.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MCustomString;
import com.dortaria.diffusion.client.content.metadata.MDecimalString;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MIntegerString;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MString;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Factory for construction of topic metadata.
 *
 */
public final class MetadataFactoryImpl implements MetadataFactory {

    @Override
    public MContent.Builder contentBuilder(String name) {
        return new MContentImpl.Builder(name);
    }

    @Override
    public MContent content(String name, MRecord... records)
        throws IllegalArgumentException, MetadataViolationException {
        // A null or empty array is rejected before any builder is created, so content("x") with no
        // records throws IllegalArgumentException.
        if (records == null || records.length == 0) {
            throw new IllegalArgumentException("No records supplied");
        }
        MContent.Builder builder = contentBuilder(name);
        for (MRecord record : records) {
            // A null element throws partway through the loop; the builder, already holding the
            // earlier records, is simply dropped and nothing is returned.
            if (record == null) {
                throw new IllegalArgumentException("Null record");
            }
            builder.add(record);
        }
        return builder.build();
    }

    @Override
    public MRecord.Builder recordBuilder(String name) {
        return new MRecordImpl.Builder(name);
    }

    @Override
    public MRecord record(String name, MField... fields)
        throws IllegalArgumentException, MetadataViolationException {
        if (fields == null || fields.length == 0) {
            throw new IllegalArgumentException("No fields supplied");
        }
        MRecord.Builder builder = recordBuilder(name);
        for (MField field : fields) {
            if (field == null) {
                throw new IllegalArgumentException("Null field");
            }
            builder.add(field);
        }
        return builder.build();
    }

    @Override
    public MString.Builder stringBuilder(String name) {
        return new MStringImpl.Builder(name);
    }

    @Override
    public MIntegerString.Builder integerBuilder(String name) {
        return new MIntegerStringImpl.Builder(name);
    }

    @Override
    public MDecimalString.Builder decimalBuilder(String name) {
        return new MDecimalStringImpl.Builder(name);
    }

    @Override
    public MCustomString.Builder customBuilder(String name, String handler) {
        return new MCustomStringImpl.Builder(name, handler);
    }

    @Override
    public MString string(String name) {
        return stringBuilder(name).build();
    }

    @Override
    public MString string(String name, String defaultValue) {
        // The string builder rejects a null default with NullPointerException. Its allowsEmpty
        // starts as true, so string(name, "") is accepted.
        return stringBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name) {
        return decimalBuilder(name).build();
    }

    @Override
    public MDecimalString decimal(String name, String defaultValue)
        throws IllegalArgumentException {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name, BigDecimal defaultValue) {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name) {
        return integerBuilder(name).build();
    }

    @Override
    public MIntegerString integer(String name, String defaultValue)
        throws IllegalArgumentException {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name, int defaultValue) {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name, BigInteger defaultValue) {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MCustomString customString(String name, String handlerClass) {
        return customBuilder(name, handlerClass).build();
    }

    @Override
    public String encodeAsXML(MNode metadata) throws JAXBException, IllegalArgumentException {
        return encodeAsXML(metadata, false);
    }

    @Override
    public String encodeAsXML(MNode metadata, boolean format) throws JAXBException,
        IllegalArgumentException {
        // The null check runs before the cast, so null fails with a clear message. Any MNode that
        // is not an MNodeImpl fails the cast with ClassCastException.
        JAXBNode jaxbNode = ((MNodeImpl) Objects.requireNonNull(metadata, "metadata is null"))
            .toJaxbObject();
        // The marshaller is reused per thread, so the format property is set on every call;
        // otherwise the setting from an earlier call on that thread would carry over.
        Marshaller marshaller = RecordMetadataJAXBSupport.RECORD_METADATA_JAXB.marshaller();
        marshaller.setProperty("jaxb.formatted.output", format);
        StringWriter result = new StringWriter();
        marshaller.marshal(jaxbNode, result);
        return result.toString();
    }

    @Override
    public MNode decodeFromXML(String xml) throws JAXBException {
        Unmarshaller unmarshaller = RecordMetadataJAXBSupport.RECORD_METADATA_JAXB.unmarshaller();
        // Parsing goes through a SAXSource so that the reader's entity settings take effect. The
        // root element must unmarshal to a JAXBNode subtype, or the cast throws
        // ClassCastException.
        JAXBNode node = (JAXBNode) unmarshaller.unmarshal(new SAXSource(secureXmlReader(),
            new InputSource(new StringReader(Objects.requireNonNull(xml, "xml is null")))));
        // Nodes decoded from XML are roots, so each implementation is constructed with a null
        // parent.
        if (node instanceof JAXBMessage) {
            return new MContentImpl((JAXBMessage) node);
        }
        else if (node instanceof JAXBRecord) {
            return new MRecordImpl((JAXBRecord) node, null);
        }
        else if (node instanceof JAXBField) {
            JAXBField field = (JAXBField) node;
            // If getType returns null, the switch on the enum throws NullPointerException. A type
            // not listed here falls out of the switch and reaches the exception below.
            switch (field.getType()) {
            case STRING:
                return new MStringImpl(field, null);
            case CUSTOM_STRING:
                return new MCustomStringImpl(field, null);
            case DECIMAL_STRING:
                return new MDecimalStringImpl(field, null);
            case INTEGER_STRING:
                return new MIntegerStringImpl(field, null);
            }
        }
        // This is reached for a JAXBNode that is none of the three classes, or for a field whose
        // type has no case above.
        throw new JAXBException("Unexpected object of class " + node.getClass());
    }

    /**
     * @return an XML reader that does not resolve external entities
     */
    private static XMLReader secureXmlReader() throws JAXBException {
        try {
            // A new factory is made on each call. Namespace awareness lets JAXB match the elements
            // of the namespaced schema. The two features stop the parser from resolving external
            // general and parameter entities.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return parserFactory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException | SAXException e) {
            // Parser setup failures are wrapped so that decodeFromXML only declares JAXBException.
            throw new JAXBException(e.getMessage(), e);
        }
    }
}
