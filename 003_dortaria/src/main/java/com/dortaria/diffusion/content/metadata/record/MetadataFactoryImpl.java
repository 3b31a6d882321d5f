/*
 * Builds metadata trees of content, records and string-typed fields, and converts them to and from
 * XML. The content and record methods check their argument arrays, then feed each element to a
 * fresh builder and return what it builds; each field shortcut creates a builder, optionally sets
 * a default value and builds it. Encoding turns a node into its JAXB object and marshals it to a
 * string, while decoding unmarshals a string and wraps the result in the node class that matches
 * its JAXB type. All calls share one JAXB context, created when the class loads.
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

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * {@link MetadataFactory} implementation
 */
public final class MetadataFactoryImpl implements MetadataFactory
{
    // Class fields
    private static final JAXBContext JAXB_CONTEXT;

    // Initialise static final fields
    static {
        // The context is built from a package name, so it covers every JAXB-bound class that
        // package declares, including the message, record, field and node types used below.
        try
        {
            // A JAXBContext can be shared between threads, but marshallers and unmarshallers
            // cannot, which is why each encode or decode call creates its own.
            JAXB_CONTEXT =
                JAXBContext.newInstance("com.dortaria.diffusion.content.metadata.xml");
        }
        catch(JAXBException e)
        {
            // AssertionError is an Error, so the static initialiser rethrows it as is rather than
            // wrapping it, and the class then fails to load.
            throw new AssertionError(e);
        }
    }


    /**
     * @see MetadataFactory#contentBuilder(String)
     */
    @Override
    public MContent.Builder contentBuilder(String name)
        throws IllegalArgumentException
    {
        // Each call returns a new, independent builder, so callers never share building state.
        return new MContentImpl.Builder(name);
    }


    /**
     * @see MetadataFactory#content(String, MRecord...)
     */
    @Override
    public MContent content(String name, MRecord... records)
        throws IllegalArgumentException, MetadataViolationException
    {
        // A call with no varargs passes an empty array, so content("x") is rejected here before
        // any builder exists.
        if (records == null || records.length == 0)
        {
            throw new IllegalArgumentException("Null or empty records");
        }
        MContent.Builder builder = contentBuilder(name);
        for (MRecord r : records)
        {
            // A null element stops the loop midway; records already added only reach the local
            // builder, which is then discarded, so no partial content is returned.
            if (r == null)
            {
                throw new IllegalArgumentException("Null record");
            }
            builder.add(r);
        }
        // Rules spanning several records are enforced here, which is why this method declares
        // MetadataViolationException.
        return builder.build();
    }


    /**
     * @see MetadataFactory#recordBuilder(String)
     */
    @Override
    public MRecord.Builder recordBuilder(String name)
        throws IllegalArgumentException
    {
        return new MRecordImpl.Builder(name);
    }


    /**
     * @see MetadataFactory#record(String, MField...)
     */
    @Override
    public MRecord record(String name, MField... fields)
        throws IllegalArgumentException, MetadataViolationException
    {
        // Same contract as content: a null or empty array never reaches the builder.
        if (fields == null || fields.length == 0)
        {
            throw new IllegalArgumentException("Null or empty fields");
        }
        MRecord.Builder builder = recordBuilder(name);
        for (MField f : fields)
        {
            if (f == null)
            {
                // As with records, a null field aborts the call and leaves only the discarded
                // builder partly filled.
                throw new IllegalArgumentException("Null field");
            }
            builder.add(f);
        }
        // The builder checks the collected fields here and may reject them with
        // MetadataViolationException.
        return builder.build();
    }


    // --------------------- MField creation -----------------------

    /**
     * @see MetadataFactory#stringBuilder(String)
     */
    @Override
    public MString.Builder stringBuilder(String name)
        throws IllegalArgumentException
    {
        return new MStringImpl.Builder(name);
    }


    /**
     * @see MetadataFactory#integerBuilder(String)
     */
    @Override
    public MIntegerString.Builder integerBuilder(String name)
        throws IllegalArgumentException
    {
        return new MIntegerStringImpl.Builder(name);
    }


    /**
     * @see MetadataFactory#decimalBuilder(String)
     */
    @Override
    public MDecimalString.Builder decimalBuilder(String name)
        throws IllegalArgumentException
    {
        return new MDecimalStringImpl.Builder(name);
    }


    /**
     * @see MetadataFactory#customBuilder(String, String)
     */
    @Override
    public MCustomString.Builder customBuilder(String name,
                                               String handlerClass)
        throws IllegalArgumentException
    {
        // The handler class name goes straight to the builder, and this method does not check it.
        return new MCustomStringImpl.Builder(name, handlerClass);
    }


    /**
     * @see MetadataFactory#string(String)
     */
    @Override
    public MString string(String name)
        throws IllegalArgumentException
    {
        // Produces a field with no default value; the two-argument overloads differ only in the
        // defaultValue call.
        return stringBuilder(name).build();
    }


    /**
     * @see MetadataFactory#string(String,String)
     */
    @Override
    public MString string(String name, String defaultValue)
        throws IllegalArgumentException
    {
        return stringBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#decimal(String)
     */
    @Override
    public MDecimalString decimal(String name)
        throws IllegalArgumentException
    {
        return decimalBuilder(name).build();
    }


    /**
     * @see MetadataFactory#decimal(String,String)
     */
    @Override
    public MDecimalString decimal(String name, String defaultValue)
        throws IllegalArgumentException
    {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#decimal(String,double)
     */
    @Override
    public MDecimalString decimal(String name, double defaultValue)
        throws IllegalArgumentException
    {
        // The double is passed to the builder unchanged, and the builder decides how it becomes
        // the field's decimal default.
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#decimal(String,BigDecimal)
     */
    @Override
    public MDecimalString decimal(String name, BigDecimal defaultValue)
        throws IllegalArgumentException
    {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#integer(String)
     */
    @Override
    public MIntegerString integer(String name)
        throws IllegalArgumentException
    {
        return integerBuilder(name).build();
    }


    /**
     * @see MetadataFactory#integer(String,String)
     */
    @Override
    public MIntegerString integer(String name, String defaultValue)
        throws IllegalArgumentException
    {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#integer(String,int)
     */
    @Override
    public MIntegerString integer(String name, int defaultValue)
        throws IllegalArgumentException
    {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#integer(String,BigInteger)
     */
    @Override
    public MIntegerString integer(String name, BigInteger defaultValue)
        throws IllegalArgumentException
    {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }


    /**
     * @see MetadataFactory#customString(String, String)
     */
    @Override
    public MCustomString customString(String name, String handlerClass)
        throws IllegalArgumentException
    {
        return customBuilder(name, handlerClass).build();
    }


    // --------------------- Serialisation/deserialisation -----------------------

    /**
     * @see MetadataFactory#encodeAsXML(com.dortaria.diffusion.client.content.metadata.MNode)
     */
    @Override
    public String encodeAsXML(MNode metadata)
        throws JAXBException, IllegalArgumentException
    {
        // Passing false yields compact XML without added line breaks or indentation.
        return encodeAsXML(metadata, false);
    }


    /**
     * @see MetadataFactory#encodeAsXML(com.dortaria.diffusion.client.content.metadata.MNode,boolean)
     */
    @Override
    public String encodeAsXML(MNode metadata,
                              boolean format)
        throws JAXBException, IllegalArgumentException
    {
        // The null check runs before the cast below, so null gives IllegalArgumentException rather
        // than NullPointerException; any non-null node must be an MNodeImpl for the cast to
        // succeed.
        if (metadata == null)
        {
            throw new IllegalArgumentException("Null metadata");
        }

        // Get JAXB object
        JAXBNode jaxbNode = ((MNodeImpl) metadata).toJaxbObject();

        // Create marshaller
        Marshaller marshaller = JAXB_CONTEXT.createMarshaller();
        // The boolean is autoboxed; true makes the marshaller insert line breaks and indentation.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);

        // Turn JAXB object into XML
        StringWriter result = new StringWriter();
        // Any marshalling failure surfaces to the caller as JAXBException.
        marshaller.marshal(jaxbNode, result);

        // Return it!
        return result.toString();
    }


    /**
     * @see MetadataFactory#decodeFromXML(String)
     */
    @Override
    public MNode decodeFromXML(String xml)
        throws IllegalArgumentException, JAXBException
    {
        if (xml == null)
        {
            // Null is rejected here, before any unmarshaller is created.
            throw new IllegalArgumentException("Null xml");
        }

        // Turn XML into JAXB object
        Unmarshaller u = JAXB_CONTEXT.createUnmarshaller();
        // The root element of the XML must map to a JAXBNode subtype for this cast to succeed.
        JAXBNode node = (JAXBNode) u.unmarshal(new StringReader(xml));

        // Turn into correct type of MNode
        if (node instanceof JAXBMessage)
        {
            // A JAXB message element is exposed as MContent, so message XML decodes to a CONTENT
            // node.
            return new MContentImpl((JAXBMessage) node);
        }
        else if (node instanceof JAXBRecord)
        {
            // Record and field nodes are built with null as the second constructor argument, the
            // same as in every field case below.
            return new MRecordImpl((JAXBRecord) node, null);
        }
        else if (node instanceof JAXBField)
        {
            JAXBField f = (JAXBField) node;
            // The field's declared type selects its wrapper class; a type outside these four cases
            // leaves the switch and reaches the exception below.
            switch (f.getType())
            {
                case CUSTOM_STRING:
                    return new MCustomStringImpl(f, null);
                case STRING:
                    return new MStringImpl(f, null);
                case INTEGER_STRING:
                    return new MIntegerStringImpl(f, null);
                case DECIMAL_STRING:
                    return new MDecimalStringImpl(f, null);
            }
        }
        // Should never happen
        throw new JAXBException("Unexpected object of class " +
                                node.getClass());
    }

    /**
     * Decodes and re-encodes compactly, so the output keeps the content but may differ in layout;
     * for example, record XML passed here throws an Exception after a successful decode.
     */
    public String decodeAndEncodeMessage(String xml)
        throws Exception
    {
        MNode node = decodeFromXML(xml);
        if (node.getNodeType() != MNode.NodeType.CONTENT)
        {
            throw new Exception("XML does not represent content/message");
        }
        return encodeAsXML(node);
    }

    /**
     * The record counterpart of decodeAndEncodeMessage: message or field XML is decoded, then
     * rejected because its node type is not RECORD.
     */
    public String decodeAndEncodeRecord(String xml)
        throws Exception
    {
        MNode node = decodeFromXML(xml);
        if (node.getNodeType() != MNode.NodeType.RECORD)
        {
            throw new Exception("XML does not represent record");
        }
        return encodeAsXML(node);
    }
}
