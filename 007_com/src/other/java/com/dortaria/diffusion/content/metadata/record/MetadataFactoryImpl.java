/*
 * Builds metadata trees (content, records and string fields) through builders, and converts nodes
 * to and from XML with one shared Simple XML serializer created when the class loads. The
 * convenience methods such as content, record, string and integer create a builder, apply the
 * given children or default value, and call build. Encoding turns a node into its JAXB object and
 * writes it with the serializer. Decoding tries the field, record and message forms in that order
 * and wraps the first that validates and reads in the matching node implementation.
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
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.content.metadata.xml.JAXBTopicDataType;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;

import java8.util.Objects;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Factory implementation.
 */
public final class MetadataFactoryImpl implements MetadataFactory
{
    /**
     * Simple Framework context, thread-safe.
     */
    private static final Serializer SIMPLEXML_CONTEXT;
    /**
     * Any exception from createContext becomes an AssertionError, so the class fails to initialise
     * instead of leaving the serializer field unset.
     */
    static
    {
        try
        {
            SIMPLEXML_CONTEXT = createContext();
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Create the Simple Framework context.
     *
     * This will be a heavyweight object.
     *
     * Returned as general {@link Serializer}.
     *
     * @return Context instance.
     */
    private static Serializer createContext()
    {
        // Code to register the provider
        Matcher matcher = new Matcher()
        {
            // Gives custom transforms for the two enum types JAXBDataType and JAXBTopicDataType,
            // so their values are written and read through their own Transformer classes.
            @Override
            public Transform match(Class type)
            throws Exception
            {
                if(type.isEnum())
                {
                    if(type.equals(JAXBDataType.class))
                    {
                        return new JAXBDataType.Transformer();
                    }
                    if(type.equals(JAXBTopicDataType.class))
                    {
                        return new JAXBTopicDataType.Transformer();
                    }
                }
                // Returning null means no custom transform matched, and the Persister handles the
                // type in its default way.
                return null;
            }
        };
        // Setup the XML output format
        Format format = new Format(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
        // The Format puts the given XML declaration, with UTF-8 encoding and standalone="yes", at
        // the start of every document that is written.
        return new Persister(matcher, format);
    }

    @Override
    public MContent.Builder contentBuilder(String name)
    {
        return new MContentImpl.Builder(name);
    }

    @Override
    public MContent content(String name, MRecord... records) throws IllegalArgumentException, MetadataViolationException
    {
        // A null or zero-length array is rejected before any builder is created, so content always
        // gets at least one record.
        if(records == null || records.length == 0)
        {
            throw new IllegalArgumentException("Null or empty records");
        }
        MContent.Builder builder = contentBuilder(name);
        // Records are added in array order. A null entry stops the build with
        // IllegalArgumentException, and builder.add may throw MetadataViolationException.
        for (MRecord record: records)
        {
            if(record == null)
            {
                throw new IllegalArgumentException("Null record");
            }
            builder.add(record);
        }
        return builder.build();
    }

    @Override
    public MRecord.Builder recordBuilder(String name)
    {
        return new MRecordImpl.Builder(name);
    }

    @Override
    public MRecord record(String name,
                          MField... fields)
    throws IllegalArgumentException, MetadataViolationException
    {
        // Same checks as content: at least one field is needed, and a null entry is rejected.
        if(fields == null || fields.length == 0)
        {
            throw new IllegalArgumentException("No fields supplied");
        }
        MRecord.Builder builder = recordBuilder(name);
        for (MField field: fields)
        {
            if(field == null)
            {
                throw new IllegalArgumentException("Null field");
            }
            // Fields are added in the order given. Any rule the record builder applies to a
            // field's earlier sibling therefore depends on this order.
            builder.add(field);
        }
        return builder.build();
    }

    @Override
    public MString.Builder stringBuilder(String name)
    {
        return new MStringImpl.Builder(name);
    }

    @Override
    public MIntegerString.Builder integerBuilder(String name)
    {
        return new MIntegerStringImpl.Builder(name);
    }

    @Override
    public MDecimalString.Builder decimalBuilder(String name)
    {
        return new MDecimalStringImpl.Builder(name);
    }

    @Override
    public MCustomString.Builder customBuilder(String name, String validatorClass)
    {
        return new MCustomStringImpl.Builder(name, validatorClass);
    }

    @Override
    public MString string(String name)
    {
        return stringBuilder(name).build();
    }

    @Override
    public MString string(String name, String defaultValue)
    {
        // A null default makes requireNonNull in the string builder throw NullPointerException. An
        // empty default is accepted, because a new string builder starts with allowsEmpty set to
        // true.
        return stringBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name)
    {
        return decimalBuilder(name).build();
    }

    @Override
    public MDecimalString decimal(String name, String defaultValue)
    throws IllegalArgumentException
    {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name, BigDecimal defaultValue)
    {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name)
    {
        return integerBuilder(name).build();
    }

    @Override
    public MIntegerString integer(String name, String defaultValue)
    throws IllegalArgumentException
    {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name, int defaultValue)
    {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name, BigInteger defaultValue)
    {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MCustomString customString(String name, String handlerClass)
    {
        return customBuilder(name, handlerClass).build();
    }

    @Override
    public String encodeAsXML(MNode metadata)
    throws IllegalArgumentException, Exception
    {
        return encodeAsXML(metadata, false);
    }

    @Override
    public String encodeAsXML(MNode metadata, boolean format)
    throws IllegalArgumentException, Exception
    {
        // A null node makes requireNonNull throw NullPointerException. A node that is not an
        // MNodeImpl makes the cast throw ClassCastException.
        JAXBNode jaxbNode =
            ((MNodeImpl)Objects.requireNonNull(metadata, "metadata is null"))
                                                                .toJaxbObject();
        StringWriter result = new StringWriter();
        // Every branch makes the same write call, and the XML produced comes from the runtime
        // class of the JAXB object.
        if(jaxbNode instanceof JAXBMessage)
        {
            SIMPLEXML_CONTEXT.write(jaxbNode, result);
        }
        else if(jaxbNode instanceof JAXBRecord)
        {
            SIMPLEXML_CONTEXT.write(jaxbNode, result);
        }
        else if(jaxbNode instanceof JAXBField)
        {
            SIMPLEXML_CONTEXT.write(jaxbNode, result);
        }
        else
        {
            SIMPLEXML_CONTEXT.write(jaxbNode, result);
        }
        // The format flag is not read; the two-argument form gives the same output for true and
        // false.
        return result.toString();
    }

    /**
     * Try to interpret a specific class from the input XML.
     *
     * @param cls XML class.
     * @param xml XML input.
     * @param <T> Java class.
     * @return The interpreted object, if the input was valid, otherwise {@code null}.
     * @throws Exception Only if the parsing code is faulty.
     */
    private static <T> T tryDecode(Class<T> cls, String xml) throws Exception
    {
        // A null class gives null, just like input that does not match the class.
        if(cls == null)
        {
            return null;
        }
        try {
            // The strict validate check runs before read, so XML of another shape gives null here
            // instead of a partly filled object.
            if(!SIMPLEXML_CONTEXT.validate(cls, xml, true))
            {
                return null;
            }
            T result = SIMPLEXML_CONTEXT.read(cls, xml, true);
            return result;
        }
        catch (Exception ex)
        {
            // Any parse failure is turned into null so that decodeFromXML can go on to the next
            // candidate type.
            return null;
        }
    }

    @Override
    public MNode decodeFromXML(String xml)
    throws IllegalStateException, Exception
    {
        // Try various types and see if parsing works
        JAXBField field = tryDecode(JAXBField.class, Objects.requireNonNull(xml, "xml is null"));
        if(field != null)
        {
            // A field type that none of the four cases lists produces no node here, and decoding
            // goes on to try the record form.
            switch(field.getType())
            {
            case CUSTOM_STRING:
                // A null parent makes the node a root: the multiplicity in the XML is not parsed,
                // getMultiplicity returns NONE, and the full name is just the node's own name.
                return new MCustomStringImpl(field, null);
            case DECIMAL_STRING:
                return new MDecimalStringImpl(field, null);
            case INTEGER_STRING:
                return new MIntegerStringImpl(field, null);
            case STRING:
                return new MStringImpl(field, null);
            }
        }

        // Each attempt parses the whole XML string again, so input that is not a field is parsed
        // at least twice.
        JAXBRecord record = tryDecode(JAXBRecord.class, xml);
        if(record != null)
        {
            return new MRecordImpl(record, null);
        }

        JAXBMessage message = tryDecode(JAXBMessage.class, xml);
        if(message != null)
        {
            // Message XML becomes a content node; this constructor takes no parent argument.
            return new MContentImpl(message);
        }

        // Reached only when none of the three forms decoded. This read throws for XML that is not
        // a node; otherwise the class it produced is reported in the IllegalStateException.
        JAXBNode node = SIMPLEXML_CONTEXT.read(JAXBNode.class, xml);
        throw new IllegalStateException("Unexpected object of class " + node.getClass());
    }
}
