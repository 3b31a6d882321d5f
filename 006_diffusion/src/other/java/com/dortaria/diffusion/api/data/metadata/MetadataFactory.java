package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.data.metadata.MFieldCustomString;
import com.dortaria.diffusion.data.metadata.MFieldDecimalString;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MFieldIntegerString;
import com.dortaria.diffusion.data.metadata.MFieldString;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.record.MRecordMessage;
import com.dortaria.diffusion.data.record.MRecordRecord;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * A factory for creation of all the data model elements used to describe the data schema
 * supported within the Diffusion system.
 */
public final class MetadataFactory {


    /**
     * JAXB context used to encode metadata as XML and decode it from XML.
     */
    private static final JAXBContext JAXB_CONTEXT;
    static {
        // The context is built once and shared by every encode and decode call. A failure is
        // raised as an Error, so this class then fails to initialise and cannot be used.
        try {
            JAXB_CONTEXT =
                JAXBContext.newInstance("com.dortaria.diffusion.content.metadata.xml");
        } catch (JAXBException e) {
            throw new AssertionError(e); // should never happen
        }
    }

    /**
     * Only static factory methods; no instances.
     */
    private MetadataFactory() {

    }

    /**
     * Create a new topic message metadata model instance of a specified topic data type.
     * Only RECORD type is current supported.
     *
     * @param name the name of the message to be created
     * @param topicDataType the type of the message to be created
     * @return the newly-created message
     * @throws APIException if the topic data type is null or unsupported
     * @deprecated replaced by {@link #newMessageMetadata(String)}
     */
    @Deprecated
    public static MMessage newMetadata(
        String name,
        TopicDataType topicDataType)
        throws APIException {

        // Null is rejected before the type test so it gets its own message; every type other than
        // RECORD is refused.
        if (topicDataType == null) {
            throw new APIException("Null topic data type");
        }
        if (topicDataType == TopicDataType.RECORD) {
            return new MRecordMessage(name);
        } else {
            throw new APIException("Metadata modelling of type " + topicDataType + " not supported");
        }
    }

    /**
     * Create a new topic message metadata model instance.
     *
     * @param name the name of the message to be created
     * @return the newly-created message
     * @throws APIException if the message cannot be created
     */
    public static MMessage newMessageMetadata(
            String name)
        throws APIException {

        return new MRecordMessage(name);
    }


    /**
     * Create a new record metadata model instance. The name must be unique amongst
     * the record and field names within a parent record.
     *
     * @param name the name of the record to be created.
     * @return the newly-created record
     * @throws APIException if the record cannot be created
     */
    public static MRecord newRecordMetadata(
        String name)
        throws APIException {

        return new MRecordRecord(name);
    }

    /**
     * Create a new field metadata model instance with support for one of the basic data types.
     * A field name will be auto generated.
     *
     * @param dataType the data type of the field
     * @return the newly-created field
     * @throws APIException if the data type is unknown
     */
    public static MField newFieldMetadata(
            MDataType dataType)
        throws APIException {

        MField field;

        // Only these three string-based types are built here; any other value, including null,
        // ends in APIException.
        if (dataType == MDataType.STRING) {
            field = new MFieldString(generateUniqueFieldName());
        } else if (dataType == MDataType.DECIMAL_STRING) {
            field = new MFieldDecimalString(generateUniqueFieldName());
        } else if (dataType == MDataType.INTEGER_STRING) {
            field = new MFieldIntegerString(generateUniqueFieldName());
        } else {
            throw new APIException("Unsupported data type " + dataType);
        }
        return field;
    }

    /**
     * Create a new field metadata model instance with support for one of the basic data types.
     * The name must be unique within the record with which the field is associated.
     *
     * @param name the unique name of the field
     * @param dataType the data type of the field
     * @return the newly-created field
     * @throws APIException if the data type is unknown or the field name is invalid
     */
    public static MField newFieldMetadata(
        String name,
        MDataType dataType)
        throws APIException {

        MField field;

        // Same dispatch as the unnamed overload; the name is not checked in this method.
        if (dataType == MDataType.STRING) {
            field = new MFieldString(name);
        } else if (dataType == MDataType.DECIMAL_STRING) {
            field = new MFieldDecimalString(name);
        } else if (dataType == MDataType.INTEGER_STRING) {
            field = new MFieldIntegerString(name);
        } else {
            throw new APIException("Unsupported data type " + dataType);
        }
        return field;
    }

    /**
     * Create a new custom field metadata model instance. A field name will be auto generated.
     *
     * @param handler the custom field handler
     * @return the newly-created field
     * @throws APIException if handler is null
     */
    public static MField newCustomFieldMetadata(
        CustomFieldHandler handler)
        throws APIException {

        // The handler is checked before a name is generated, so a refused call uses no name.
        if (handler == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(generateUniqueFieldName(), handler);
    }

    /**
     * Create a new custom field metadata model instance. The name must be unique within the
     * record with which the field is associated.
     *
     * @param name the name of the field
     * @param handler the custom field handler
     * @return the newly-created field
     * @throws APIException if handler is null or name is invalid
     */
    public static MField newCustomFieldMetadata(
        String name,
        CustomFieldHandler handler)
        throws APIException {

        if (handler == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(name, handler);
    }

    /**
     * Create a new custom field metadata model instance. A field name will be auto generated.
     *
     * @param handlerName the name of the custom field handler
     * @return the newly-created field
     * @throws APIException if handler is null
     */
    public static MField newCustomFieldMetadata(
        String handlerName)
        throws APIException {

        // Only a null class name is refused here; whether the class exists is not checked in this
        // method.
        if (handlerName == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(generateUniqueFieldName(), handlerName);
    }

    /**
     * Create a new custom field metadata model instance. The name must be unique within the
     * record with which the field is associated.
     *
     * @param name the name of the field
     * @param handlerName the name of the custom field handler
     * @return the newly-created field
     * @throws APIException if handler is null or name is invalid
     */
    public static MField newCustomFieldMetadata(
        String name,
        String handlerName)
        throws APIException {

        if (handlerName == null) {
            throw new APIException("Handler not specified");
        }
        return new MFieldCustomString(name, handlerName);
    }


    /**
     * Returns the specified metadata encoded as an XML string.
     *
     * @param metadata the data model node
     * @return an XML representation of the node
     * @throws APIException if an error occurs
     */
    public static String encodeAsXML(MNode metadata) throws APIException {
        return encodeAsXML(metadata, false);
    }

    /**
     * Returns the specified metadata encoded as an XML string.
     *
     * @param metadata the data model node
     * @param format if the XML should be formatted or not
     * @return an XML representation of the node
     * @throws APIException if an error occurs
     */
    public static String encodeAsXML(MNode metadata, boolean format) throws APIException {
        try {
            // Only MNodeImpl instances can be encoded. Another MNode implementation fails with
            // ClassCastException and null fails with NullPointerException; neither is wrapped in
            // APIException.
            JAXBNode jaxbNode = ((MNodeImpl)metadata).toJaxbObject();
            // A new Marshaller is made per call because the shared JAXBContext may be used from
            // many threads but a Marshaller may not.
            Marshaller m = JAXB_CONTEXT.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
            StringWriter result = new StringWriter();
            m.marshal(jaxbNode, result);
            return result.toString();
        } catch (JAXBException ex) {
            throw new APIException("Cannot encode metadata as XML", ex);
        }
    }

    /**
     * Return a model element instance deserialized from the given string.
     *
     * @param xml the serialized xml model
     * @return the newly-created node
     * @throws APIException if an error occurs or error in schema
     */
    public static MNode decodeFromXML(String xml) throws APIException {
        try {
            Unmarshaller u = JAXB_CONTEXT.createUnmarshaller();
            // Any failure from here on is caught below and rethrown as APIException. This includes
            // a null string, a root of another class, and the RuntimeException for an unexpected
            // node.
            JAXBNode node = (JAXBNode) u.unmarshal(new StringReader(xml));
            if (node instanceof JAXBMessage) {
                // Decoded records and fields are created with a null parent, so they come back as
                // top-level nodes.
                return new MRecordMessage((JAXBMessage) node);
            } else if (node instanceof JAXBRecord) {
                return new MRecordRecord((JAXBRecord) node, null);
            } else if (node instanceof JAXBField) {
                return MFieldImpl.create((JAXBField) node, null);
            } else {
                throw new RuntimeException("Unexpected object of class " + node.getClass());
            }
        } catch (Exception ex) {
            throw new APIException("Cannot decode metadata from XML", ex);
        }
    }

    /**
     * Last value used for a generated field name.
     */
    private static final AtomicLong LAST_NAME_TIME = new AtomicLong(Long.MIN_VALUE);

    private static String generateUniqueFieldName() {
        StringBuilder sb = new StringBuilder();
        sb.append('F');
        // Radix 32 keeps the name short; for example, a nanoTime of 1000 gives "Fv8". The leading
        // 'F' keeps the name from starting with a digit or '-'. The value is kept strictly
        // increasing, so names differ even when nanoTime does not change between calls.
        long prev;
        long next;
        do {
            prev = LAST_NAME_TIME.get();
            next = Math.max(System.nanoTime(), prev + 1);
        } while (!LAST_NAME_TIME.compareAndSet(prev, next));
        sb.append(Long.toString(next, 32));
        return sb.toString();
    }
}
