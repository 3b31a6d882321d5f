package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.content.metadata.xml.JAXBTopicDataType;
import com.dortaria.diffusion.data.metadata.MFieldCustomString;
import com.dortaria.diffusion.data.metadata.MFieldDecimalString;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MFieldIntegerString;
import com.dortaria.diffusion.data.metadata.MFieldString;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.record.MRecordMessage;
import com.dortaria.diffusion.data.record.MRecordRecord;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * The MetadataFactory is the initial point of creation of metadata objects that
 * can be used to describe structured topics.
 *
 * <p>
 * The factory is used in creating {@link MMessage} instances that follow the
 * constraints described by user-supplied field and record instances
 * ({@link MField} and {@link MRecord}).
 */
public final class MetadataFactory
{
  /**
   * Shared serializer. Wraps any error on creation as an assertion error.
   */
  private static final Serializer SIMPLEXML_CONTEXT;

  /**
   * A failure to build the serializer becomes an AssertionError. That fails class initialisation,
   * and every later use of this class then fails too.
   */
  static
  {
    try
    {
      SIMPLEXML_CONTEXT = createContext();
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Returns the XML serializer for converting {@link JAXBNode} instances to and
   * from XML.
   *
   * @return the serializer.
   */
  private static Serializer createContext()
  {
    Matcher matcher = new Matcher()
    {
      @Override
      public Transform match(Class type) throws Exception
      {
        if (type.isEnum())
        {
          if (type.equals(JAXBDataType.class))
          {
            return new JAXBDataType.Transformer();
          }
          else if (type.equals(JAXBTopicDataType.class))
          {
            return new JAXBTopicDataType.Transformer();
          }
        }
        return null;
      }
    };

    // The prolog string given to Format is written at the start of every encoded document.
    Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    // the matcher supplies the enum transformers
    Serializer serializer = new Persister(matcher, format);
    return serializer;
  }

  /**
   * Private constructor, no instances of this class.
   */
  private MetadataFactory()
  {
  }


  /**
   * Creates a new Metadata object of a given Topic data type.
   *
   * @param name The name of the metadata to create
   * @param type The data type of the metadata that is to be created
   * @return The newly created metadata.
   *
   * @throws APIException If the topicDataType is NULL or not supported.
   * 
   * @deprecated use the specific create methods.
   */
  @Deprecated
  public static MMessage newMetadata(String name, TopicDataType type) throws APIException
  {
    // A null type is rejected before the comparison, so it produces its own message.
    if (type == null)
    {
      throw new APIException("Null topic data type");
    }
    // RECORD is the only supported type. Every other value, including NONE, throws.
    if (type == TopicDataType.RECORD)
    {
      return new MRecordMessage(name);
    }
    else
    {
      throw new APIException("Metadata modelling of type " + type + " not supported");
    }
  }

  /**
   * Creates a metadata object to represent a single {@link MNodeType#MESSAGE}
   * topic. It can then be populated by adding records, fields and preliminary
   * information the {@link MMessage}.
   *  
   * @see MMessage#addRecord(MRecord, Multiplicity)
   * @see #newRecordMetadata(String)
   * 
   * @param name The name of the metadata to create
   * @return The newly created message metadata.
   *
   * @throws APIException On any error condition
   */
  public static MMessage newMessageMetadata(String name) throws APIException
  {
    return new MRecordMessage(name);
  }

  /**
   * Creates a metadata object to represent a single {@link MNodeType#RECORD}.
   * It can then be populated by adding records, fields and preliminary
   * information the {@link MRecord}.
   *  
   * @see MRecord#addField(String, MField, Multiplicity)
   * @see #newMessageMetadata(String)
   * 
   * @param name The name of the metadata to create
   * @return The newly created record metadata.
   *
   * @throws APIException On any error condition.
   */
  public static MRecord newRecordMetadata(String name) throws APIException
  {
    return new MRecordRecord(name);
  }

  /**
   * Creates metadata to represent a single {@link MNodeType#FIELD}. It can then
   * be populated with additional information as relevant to the {@link MField}
   * type.
   * 
   * <p>
   * A generated field name is used.
   *  
   * @see #newFieldMetadata(String, MDataType)
   * @see #newCustomFieldMetadata(String)
   * 
   * @param dataType The data type of the field to create.
   * @return The newly created record field, not null.
   *
   * @throws APIException On any error condition.
   */
  public static MField newFieldMetadata(MDataType dataType) throws APIException
  {
    MField mField = null;
    // Only the three string data types are supported. Any other value, including null, throws an
    // APIException naming that value.
    if (dataType == MDataType.STRING)
    {
      // The field gets a name generated from the current System.nanoTime reading.
      mField = new MFieldString(generateUniqueFieldName());
    }
    else if (dataType == MDataType.DECIMAL_STRING)
    {
      mField = new MFieldDecimalString(generateUniqueFieldName());
    }
    else if (dataType == MDataType.INTEGER_STRING)
    {
      mField = new MFieldIntegerString(generateUniqueFieldName());
    }
    else
    {
      throw new APIException("Unsupported data type " + dataType);
    }
    return mField;
  }

  /**
   * Creates metadata to represent a single {@link MNodeType#FIELD}. It can then
   * be populated with additional information as relevant to the {@link MField}
   * type.
   *
   * @see #newFieldMetadata(MDataType)
   * 
   * @param name The local field name, unique within its containing record.
   * @param dataType The data type of the field to create.
   * @return The newly created record field, not null.
   *
   * @throws APIException On any error condition.
   */
  public static MField newFieldMetadata(String name, MDataType dataType) throws APIException
  {
    MField mField = null;
    if (dataType == MDataType.STRING)
    {
      mField = new MFieldString(name);
    }
    else if (dataType == MDataType.DECIMAL_STRING)
    {
      mField = new MFieldDecimalString(name);
    }
    else if (dataType == MDataType.INTEGER_STRING)
    {
      mField = new MFieldIntegerString(name);
    }
    else
    {
      throw new APIException("Unsupported data type " + dataType);
    }
    return mField;
  }

  /**
   * Creates a {@link MField} with a custom implementation.
   *
   * @param handler The user implemented field definition.
   * @return The newly created record field, not null.
   *
   * @throws APIException On any error condition.
   */
  public static MField newCustomFieldMetadata(final CustomFieldHandler handler) throws APIException
  {
    // A null handler is rejected here, before any field is constructed.
    if (handler == null)
    {
      throw new APIException("Handler not specified");
    }
    MField mField = new MFieldCustomString(generateUniqueFieldName(), handler);
    return mField;
  }

  /**
   * Creates a {@link MField} with a custom implementation.
   *
   * @param name The local field name, unique within its containing record.
   * @param handler The user implemented field definition.
   * @return The newly created record field, not null.
   *
   * @throws APIException On any error condition.
   */
  public static MField newCustomFieldMetadata(String name, CustomFieldHandler handler) throws APIException
  {
    if (handler == null)
    {
      throw new APIException("Handler not specified");
    }
    MField mField = new MFieldCustomString(name, handler);
    return mField;
  }

  /**
   * Creates a {@link MField} with a custom implementation.
   *
   * @param handleName The custom implementation to be used.
   * @return The newly created record field, not null.
   *
   * @throws APIException On any error condition.
   */
  public static MField newCustomFieldMetadata(String handleName) throws APIException
  {
    // Only null is rejected. An empty handler name is passed on as it is.
    if (handleName == null)
    {
      throw new APIException("Handler not specified");
    }
    MField mField = new MFieldCustomString(generateUniqueFieldName(), handleName);
    return mField;
  }

  /**
   * Creates a {@link MField} with a custom implementation.
   *
   * @param name The local field name, unique within its containing record.
   * @param handleName The custom implementation to be used.
   * @return The newly created record field, not null.
   *
   * @throws APIException On any error condition.
   */
  public static MField newCustomFieldMetadata(String name, String handleName) throws APIException
  {
    if (handleName == null)
    {
      throw new APIException("Handler not specified");
    }
    MField mField = new MFieldCustomString(name, handleName);
    return mField;
  }
  
  /**
   * Encodes the provided {@link MNode metadata} instance using the XML
   * representation. This is a text-based representation that can be used to
   * persist, modify and transmit such objects.
   *
   * @param metadata The metadata object to encode, not null.
   * @return The XML representation of the supplied metadata.
   *
   * @throws APIException If the metadata cannot be encoded as XML.
   */
  public static String encodeAsXML(MNode metadata) throws APIException
  {
    return encodeAsXML(metadata,false);
  }
    
  /**
   * Encodes the provided {@link MNode metadata} instance using the XML
   * representation. This is a text-based representation that can be used to
   * persist, modify and transmit such objects.
   *
   * @param metadata The metadata object to encode, not null.
   * @param format   Currently ignored.
   * @return The XML representation of the supplied metadata.
   *
   * @throws APIException If the metadata cannot be encoded as XML.
   */
  public static String encodeAsXML(MNode metadata, boolean format) throws APIException
  {
    try
    {
      // The cast requires an MNodeImpl. Any other implementation, or null, fails here, and the
      // catch below turns that failure into an APIException.
      JAXBNode node = ((MNodeImpl) metadata).toJaxbObject();
      StringWriter result = new StringWriter();

      if (node instanceof JAXBMessage)
      {
        SIMPLEXML_CONTEXT.write((JAXBMessage) node, result);
      }
      else if (node instanceof JAXBRecord)
      {
        SIMPLEXML_CONTEXT.write((JAXBRecord) node, result);
      }
      else if (node instanceof JAXBField)
      {
        SIMPLEXML_CONTEXT.write((JAXBField) node, result);
      }
      else
      {
        SIMPLEXML_CONTEXT.write(node, result);
      }
      return result.toString();
    }
    catch (Exception ex)
    {
      // Every failure during encoding, including a bad cast or a null argument, is wrapped with
      // its cause.
      throw new APIException("Cannot encode metadata as XML", ex);
    }
  }

  /**
   * Attempts to parse XML text to construct an instance of the requested type.
   * If the parse does not succeed, null is returned. Parse failures are
   * suppressed.
   *
   * @param <T> the type to decode
   * @param clazz the class to decode, may be null
   * @param xml the XML text
   * @return the decoded object, or null
   */
  private static <T> T tryDecode(final Class<T> clazz, final String xml) throws Exception
  {
    // A null class gives the same null result as a failed parse, so callers need only one check.
    if (clazz == null)
    {
      return null;
    }

    try
    {
      // Strict validation comes first, so text describing another node type is rejected rather
      // than partly read. A false result or any exception gives null, so the caller can try the
      // next class.
      if (!SIMPLEXML_CONTEXT.validate(clazz, xml, true))
      {
        return null;
      }

      T object = SIMPLEXML_CONTEXT.read(clazz, xml, true);
      return object;
    }
    catch (Exception ex)
    {
      // suppress here, caller must assume null return indicates class not
      // appropriate to parse this text
      return null;
    }
  }

  /**
   * Creates a {@link MNode metadata} instance, subclass determined by contents
   * of the xml parameter, using the XML representation.
   *
   * @param xml The text from which to construct the metadata, as produced by
   *          encodeAsXML().
   * @return The decoded metadata.
   *
   * @throws APIException If the metadata cannot be decoded from XML.
   */
  public static MNode decodeFromXML(final String xml) throws APIException
  {
    try
    {
      // The order matters: field, then record, then message. The first class whose strict
      // validation passes wins, so text matching more than one class decodes as the earliest.
      JAXBField jaxbField = tryDecode(JAXBField.class, xml);
      if (jaxbField != null)
      {
        return MFieldImpl.create(jaxbField, null);
      }

      JAXBRecord jaxbRecord = tryDecode(JAXBRecord.class, xml);
      if (jaxbRecord != null)
      {
        return new MRecordRecord(jaxbRecord, null);
      }

      JAXBMessage jaxbMsg = tryDecode(JAXBMessage.class, xml);
      if (jaxbMsg != null)
      {
        return new MRecordMessage(jaxbMsg);
      }

      // Not a field, record or message
      JAXBNode node = SIMPLEXML_CONTEXT.read(JAXBNode.class, xml);
      // This line is reached only when none of the three types matched. The result is an
      // APIException whether the read above fails or this throw runs.
      throw new IllegalStateException("Unexpected object of class " + node.getClass());
    }
    catch (Exception ex)
    {
      throw new APIException("Cannot decode metadata from XML", ex);
    }
  }

  // ----- INTERNALS

  /**
   * Last value used for a generated field name.
   */
  private static final AtomicLong LAST_NAME_TIME = new AtomicLong(Long.MIN_VALUE);

  /**
   * Generates a field name from a fixed prefix and the current nano time in
   * base 32.
   *
   * @return the generated field name
   */
  private static String generateUniqueFieldName()
  {
    // The name is "F" followed by the nanoTime value in base 32. For example, a reading of 1000
    // gives "Fv8", and a negative reading gives a name such as "F-v8". The value is kept strictly
    // increasing, so names differ even when the reading has not moved on.
    StringBuilder sb = new StringBuilder();
    sb.append("F");
    sb.append(Long.toString(
        LAST_NAME_TIME.accumulateAndGet(System.nanoTime(), (last, now) -> Math.max(now, last + 1)), 32));
    return sb.toString();
  }

}
