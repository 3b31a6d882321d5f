package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.data.metadata.MFieldCustomString;
import com.dortaria.diffusion.data.metadata.MFieldDecimalString;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MFieldIntegerString;
import com.dortaria.diffusion.data.metadata.MFieldString;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;
import com.dortaria.diffusion.data.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.data.metadata.xml.JAXBNode;
import com.dortaria.diffusion.data.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.data.record.MRecordMessage;
import com.dortaria.diffusion.data.record.MRecordRecord;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Factory for generating, exporting and importing Diffusion Server metadata.
 *
 */
public final class MetadataFactory {
//==============================================================================
//== CONSTRUCTORS ==============================================================
//==============================================================================

    /**
     * Private constructor to stop instantiation.
     *
     */
    private MetadataFactory() {
        // nothing
    }

//==============================================================================
//== METHODS ===================================================================
//==============================================================================

    /**
     * Return new MMessage representing metadata for the specified Diffusion topic topicDataType.
     *
     * @param name member name of the model
     * @param topicDataType Diffusion topic data topicDataType
     * @return root metadata node for the topic topicDataType
     * @throws APIException if the specified topic topicDataType is not supported
     */
    public static MMessage newMetadata(String name, TopicDataType topicDataType) throws APIException {

        // Checked first so a null type gets its own message instead of reaching the
        // unsupported-type error.
        if (topicDataType == null) {
            throw new APIException("Null topic data type");
        }

        // Only record-based topic types have a metadata model, and both map to the same message
        // class. Every other type, including CUSTOM and SINGLE_VALUE, is rejected.
        if (topicDataType == TopicDataType.RECORD
         || topicDataType == TopicDataType.PAGED_RECORD) {
            return new MRecordMessage(name);
        }
        throw new APIException("Metadata modelling of type " + topicDataType + " not supported");
    }

    /**
     * Return a new MMessage representing metadata for record topic data.
     *
     * @param name member name of the model
     * @return root metadata node
     * @throws APIException if the message cannot be created
     */
    public static MMessage newMessageMetadata(String name) throws APIException {
        return new MRecordMessage(name);
    }

    /**
     * Return a new MRecord representing metadata for Diffusion record topic data.
     *
     * @param name member name
     */
    public static MRecord newRecordMetadata(String name) throws APIException {
        // The record is created inside a new message of the same name rather than standing alone,
        // so both nodes carry that name.
        final MMessage message = newMetadata(name, TopicDataType.RECORD);
        return message.addRecord(name);
    }

    /**
     * Return an new MField representing metadata for a simple field, e.g. as a record
     * field for classic record data.
     */
    public static MField newFieldMetadata(MDataType dataType) throws APIException {
        // The field gets a generated name: "F" plus System.nanoTime() in base 32. For example, a
        // reading of 1000 gives "Fv8", and a negative reading gives a name starting "F-". A null
        // or any other data type is rejected.
        MField field;
        if (dataType == MDataType.STRING) {
            field = new MFieldString(generateUniqueFieldName(), null, null);
        } else if (dataType == MDataType.DECIMAL_STRING) {
            field = new MFieldDecimalString(generateUniqueFieldName(), null, null);
        } else if (dataType == MDataType.INTEGER_STRING) {
            field = new MFieldIntegerString(generateUniqueFieldName(), null, null);
        } else {
            throw new APIException("Unsupported data type " + dataType);
        }
        return field;
    }

    /**
     * Return an new MField representing metadata for a simple field, e.g. as a record
     * field for classic record data.
     */
    public static MField newFieldMetadata(String name, MDataType dataType) throws APIException {
        // Same as the overload above, but the caller-chosen name is passed through without being
        // checked here.
        MField field;
        if (dataType == MDataType.STRING) {
            field = new MFieldString(name, null, null);
        } else if (dataType == MDataType.DECIMAL_STRING) {
            field = new MFieldDecimalString(name, null, null);
        } else if (dataType == MDataType.INTEGER_STRING) {
            field = new MFieldIntegerString(name, null, null);
        } else {
            throw new APIException("Unsupported data type " + dataType);
        }
        return field;
    }

 /**
     * Return an new MField representing metadata for a custom field, e.g. as a record
     * field for classic record data.
     * @throws APIException 
     */
    public static MField newCustomFieldMetadata(CustomFieldHandler handler) throws APIException {
        // Only the handler is checked; the field gets a generated name, as in newFieldMetadata.
        if (handler == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(generateUniqueFieldName(), null, null, handler);
    }

    /**
     * Return an new MField representing metadata for a custom field, e.g. as a record
     * field for classic record data.
     * @throws APIException 
     */
    public static MField newCustomFieldMetadata(String name, CustomFieldHandler handler) throws APIException {
        if (handler == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(name, null, null, handler);
    }

 /**
     * Return an new MField representing metadata for a custom field, e.g. as a record
     * field for classic record data.
     * @throws APIException 
     */
    public static MField newCustomFieldMetadata(String handler) throws APIException {
        // Only null is rejected. The handler is referred to by name, and that name is not resolved
        // or validated in this method.
        if (handler == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(generateUniqueFieldName(), null, null, handler);
    }

    /**
     * Return an new MField representing metadata for a custom field, e.g. as a record
     * field for classic record data.
     * @throws APIException 
     */
    public static MField newCustomFieldMetadata(String name, String handler) throws APIException {
        if (handler == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(name, null, null, handler);
    }

    /**
     * Return XML representation of the specified metadata node tree.
     *
     * @param metadata metadata to encode as XML
     * @return XML representation of metadata
     */
    public static String encodeAsXML(MNode metadata) throws APIException {
        return encodeAsXML(metadata, false);
    }

    /**
     * Return XML representation of the specified metadata node tree.
     *
     * @param metadata metadata to encode as XML
     * @param format true if the XML is to be formatted (primarily for human/developer eyes)
     * @return XML representation of metadata
     */
    public static String encodeAsXML(MNode metadata, boolean format) throws APIException {
        try {
            // Requires a node that is an MNodeImpl. Any other MNode implementation fails this cast
            // with a ClassCastException, which is not turned into an APIException because only
            // JAXBException is caught.
            final JAXBNode jaxbNode = ((MNodeImpl) metadata).toJaxbObject();
            // The context is built from the node's concrete JAXB class, so it covers whichever of
            // message, record or field is being encoded.
            final JAXBContext context = JAXBContext.newInstance(jaxbNode.getClass());
            final Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
            final StringWriter result = new StringWriter();
            marshaller.marshal(jaxbNode, result);
            return result.toString();
        }
        catch (JAXBException ex) {
            throw new APIException("Cannot encode metadata as XML", ex);
        }
    }

    /**
     * Return metadata node decoded from the specified XML.
     *
     * @param xml XML encoding of metadata node tree
     * @return metadata root node tree
     */
    public static MNode decodeFromXML(String xml) throws APIException {
        try {
            final JAXBContext context = JAXBContext.newInstance(JAXBNode.class);
            final Unmarshaller unmarshaller = context.createUnmarshaller();
            // Parse without DTDs or external entities
            final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            final XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
            // Any node type is accepted; its concrete class decides which metadata type is
            // rebuilt. A decoded record or field is rebuilt with a null parent.
            final JAXBNode node = (JAXBNode) unmarshaller.unmarshal(reader);
            if (node instanceof JAXBMessage) {
                return new MRecordMessage((JAXBMessage) node);
            }
            if (node instanceof JAXBRecord) {
                return new MRecordRecord((JAXBRecord) node, null);
            }
            if (node instanceof JAXBField) {
                return MFieldImpl.fromJAXBField((JAXBField) node, null);
            }
            // This RuntimeException is caught below and reported as an APIException, along with a
            // parse error or a null xml string. Callers therefore see only that one exception
            // type.
            throw new RuntimeException("Unexpected object of class " + node.getClass());
        }
        catch (Exception ex) {
            throw new APIException("Cannot decode metadata from XML", ex);
        }
    }

    /**
     * Last value used for a generated field name.
     */
    private static final AtomicLong LAST_NAME_TIME = new AtomicLong(Long.MIN_VALUE);

    /**
     * Private method to generate a unique field name from the current time.
     *
     * @return generated field name
     */
    private static String generateUniqueFieldName() {
        final StringBuilder sb = new StringBuilder("F");
        // Kept strictly increasing, so two names differ even when nanoTime has not moved on.
        sb.append(Long.toString(
            LAST_NAME_TIME.accumulateAndGet(System.nanoTime(), (last, now) -> Math.max(now, last + 1)), 32));
        return sb.toString();
    }

}
