package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.content.metadata.record.RecordMetadataJAXBSupport;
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

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * The MetadataFactory class is responsible for creating metadata objects for
 * use in constructing records.
 *
 */
public final class MetadataFactory {
	/** Hidden constructor */
	private MetadataFactory() {
		// Only static factory methods are used; no instances are ever created.
		super();
	}

	/**
	 * Create metadata for a topic of the specified data type.
	 *
	 * @param topicName
	 *            the name of the topic.
	 * @param dataType
	 *            the data type of the topic.
	 * @return the topic metadata.
	 * @throws APIException
	 *             if unable to create metadata for the given data type.
	 */
	@Deprecated
	public static MMessage newMetadata(final String topicName, final TopicDataType dataType) throws APIException {
		// Null is rejected first so the error says "Null topic data type" rather than reporting
		// null as unsupported.
		if (dataType == null) {
			throw new APIException("Null topic data type");
		}

		// RECORD is the only data type this method can model. Every other type throws.
		if (dataType == TopicDataType.RECORD) {
			return new MRecordMessage(topicName);
		} else {
			throw new APIException("Metadata modelling of type " + dataType + " not supported");
		}
	}

	/**
	 * Create metadata for a message.
	 *
	 * @param metadataName
	 *            the name of the metadata.
	 * @return the metadata.
	 * @throws APIException
	 *             if unable to create metadata for the given metadata name.
	 */
	public static MMessage newMessageMetadata(final String metadataName) throws APIException {
		return new MRecordMessage(metadataName);
	}

	/**
	 * Create metadata for a record.
	 *
	 * @param metadataName
	 *            the name of the metadata.
	 * @return the metadata.
	 * @throws APIException
	 *             if unable to create metadata for the given metadata name.
	 */
	public static MRecord newRecordMetadata(final String metadataName) throws APIException {
		return new MRecordRecord(metadataName);
	}

	/**
	 * Create metadata for a field.
	 *
	 * @param fieldType
	 *            the field type.
	 * @return the metadata.
	 * @throws APIException
	 *             if unable to create metadata for the given field type.
	 */
	public static MField newFieldMetadata(final MDataType fieldType) throws APIException {
		// Only these three types are accepted. A null fieldType falls through to the exception,
		// whose message then ends in "null".
		if (fieldType == MDataType.STRING) {
			return new MFieldString(generateUniqueFieldName());
		} else if (fieldType == MDataType.DECIMAL_STRING) {
			return new MFieldDecimalString(generateUniqueFieldName());
		} else if (fieldType == MDataType.INTEGER_STRING) {
			return new MFieldIntegerString(generateUniqueFieldName());
		} else {
			throw new APIException("Unsupported data type " + fieldType);
		}
	}
	
	/**
	 * Create metadata for a field.
	 *
	 * @param fieldName
	 *            the name of the field.
	 * @param fieldType
	 *            the field type.
	 * @return the metadata.
	 * @throws APIException
	 *             if unable to create metadata for the given field type.
	 */
	public static MField newFieldMetadata(final String fieldName, final MDataType fieldType) throws APIException {
		// Same three types as the generated-name overload. The fieldName itself is not checked
		// here.
		if (fieldType == MDataType.STRING) {
			return new MFieldString(fieldName);
		} else if (fieldType == MDataType.DECIMAL_STRING) {
			return new MFieldDecimalString(fieldName);
		} else if (fieldType == MDataType.INTEGER_STRING) {
			return new MFieldIntegerString(fieldName);
		} else {
			throw new APIException("Unsupported data type " + fieldType);
		}
	}

	/**
	 * Create metadata for a field, using a custom field handler.
	 * <p>
	 * This version uses a dynamically generated field name and the given
	 * handler.
	 * </p>
	 *
	 * @param customHandler
	 *            an instance implementing the {@link CustomFieldHandler} API.
	 * @return the metadata created.
	 * @throws APIException
	 *             if no handler is given.
	 */
	public static MField newCustomFieldMetadata(final CustomFieldHandler customHandler) throws APIException {
		// A literal null argument would not compile against this overload and the String one,
		// because the call is ambiguous. Callers need a typed variable or a cast.
		if (customHandler == null) {
			throw new APIException("Handler not specified");
		}

		return new MFieldCustomString(generateUniqueFieldName(), customHandler);
	}

	/**
	 * Create metadata for a field, using a custom field handler.
	 *
	 * @param fieldName
	 *            the name of the field.
	 * @param customHandler
	 *            an instance implementing the {@link CustomFieldHandler} API.
	 * @return the metadata created.
	 * @throws APIException
	 *             if no handler is given.
	 */
	public static MField newCustomFieldMetadata(final String fieldName, final CustomFieldHandler customHandler) throws APIException {
		if (customHandler == null) {
			throw new APIException("Handler not specified");
		}

		return new MFieldCustomString(fieldName, customHandler);
	}

	/**
	 * Create metadata for a field, using a custom field handler.
	 * <p>
	 * This version uses a dynamically generated field name and the given class
	 * name of the handler.
	 * </p>
	 *
	 * @param customHandlerClassName
	 *            the handler class name.
	 * @return the metadata created.
	 * @throws APIException
	 *             if no handler class name is given.
	 */
	public static MField newCustomFieldMetadata(final String customHandlerClassName) throws APIException {
		// Only null is rejected here. The class name is not loaded or checked at this point.
		if (customHandlerClassName == null) {
			throw new APIException("Handler not specified");
		}

		return new MFieldCustomString(generateUniqueFieldName(), customHandlerClassName);
	}

	/**
	 * Create metadata for a field, using a custom field handler.
	 *
	 * @param fieldName
	 *            the name of the field.
	 * @param customHandlerClassName
	 *            the handler class name.
	 * @return the metadata created.
	 * @throws APIException
	 *             if no handler class name is given.
	 */
	public static MField newCustomFieldMetadata(final String fieldName, final String customHandlerClassName) throws APIException {
		// With a null second argument, the call is ambiguous between this overload and the
		// CustomFieldHandler one unless it is cast.
		if (customHandlerClassName == null) {
			throw new APIException("Handler not specified");
		}

		return new MFieldCustomString(fieldName, customHandlerClassName);
	}

	/**
	 * Encode topic metadata in XML format
	 *
	 * @param nodeMetadata
	 *            the metadata object to convert to XML
	 * @return the metadata encoded as an XML
	 * @throws APIException
	 *             if unable to encode the given metadata.
	 */
	public static String encodeAsXML(final MNode nodeMetadata) throws APIException {
		return encodeAsXML(nodeMetadata, false);
	}

	/**
	 * Encode topic metadata in XML format
	 *
	 * @param nodeMetadata
	 *            the metadata object to convert to XML
	 * @param formatted
	 *            true if the generated XML should be pretty formatted.
	 * @return the metadata encoded as an XML
	 * @throws APIException
	 *             if unable to encode the given metadata.
	 */
	public static String encodeAsXML(final MNode nodeMetadata, final boolean formatted) throws APIException {
		try {
			// nodeMetadata must be an MNodeImpl. Any other MNode, or null, causes a
			// ClassCastException or NullPointerException, and these are not converted to
			// APIException.
			final JAXBNode root = ((MNodeImpl) nodeMetadata).toJaxbObject();
			final Marshaller marshaller = RecordMetadataJAXBSupport.RECORD_METADATA_JAXB.marshaller();
			// Output is on one line unless formatted is true.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
			final StringWriter writer = new StringWriter();
			marshaller.marshal(root, writer);
			return writer.toString();
		} catch (final JAXBException e) {
			throw new APIException("Cannot encode metadata as XML", e);
		}
	}

	/**
	 * Decode topic metadata from XML format.
	 *
	 * @param nodeXml
	 *            the XML form of the metadata.
	 * @return the metadata object.
	 * @throws APIException
	 *             if unable to decode the metadata from the given XML.
	 */
	public static MNode decodeFromXML(final String nodeXml) throws APIException {
		try {
			final Unmarshaller unmarshaller = RecordMetadataJAXBSupport.RECORD_METADATA_JAXB.unmarshaller();
			final StringReader source = new StringReader(nodeXml);
			// Parse without DTDs or external entities
			final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Unmarshalling from this reader instead of the raw string is what makes the two
			// properties set above take effect.
			final XMLStreamReader reader = inputFactory.createXMLStreamReader(source);
			// A root that is not a JAXBNode throws ClassCastException, which the catch below
			// converts to APIException.
			final JAXBNode root = (JAXBNode) unmarshaller.unmarshal(reader);

			// Only three root types are recognised: message, record and field.
			if (root instanceof JAXBMessage) {
				return new MRecordMessage((JAXBMessage) root);
			} else if (root instanceof JAXBRecord) {
				return new MRecordRecord((JAXBRecord) root, null);
			} else if (root instanceof JAXBField) {
				return MFieldImpl.create((JAXBField) root, null);
			} else {
				// This is thrown inside the try, so callers receive it wrapped as an APIException.
				throw new RuntimeException("Unexpected object of class " + root.getClass());
			}
		} catch (final Exception e) {
			// Every failure is reported as APIException, including a null nodeXml (the
			// StringReader throws NullPointerException) and bad casts.
			throw new APIException("Cannot decode metadata from XML", e);
		}
	}

	/**
	 * Last value used for a generated field name.
	 */
	private static final AtomicLong LAST_NAME_TIME = new AtomicLong(Long.MIN_VALUE);

	/**
	 * Generate a 'unique' dynamic name for a field.
	 *
	 * @return the generated name.
	 */
	private static String generateUniqueFieldName() {
		final StringBuilder builder = new StringBuilder("F");
		// The name is "F" followed by System.nanoTime() in base 32. For example, 1,000,000 gives
		// "Fugi0". A negative nanoTime gives a '-' after the F. The value is kept strictly
		// increasing, so names differ even when nanoTime has not moved on.
		builder.append(Long.toString(
			LAST_NAME_TIME.accumulateAndGet(System.nanoTime(), (last, now) -> Math.max(now, last + 1)), 32));
		return builder.toString();
	}
}
