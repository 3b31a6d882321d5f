/*
 * Implements the metadata factory. Builder methods return fresh builders, and the shorthand
 * methods chain a builder, an optional default value and build(). Encoding turns a node into its
 * XML-bound object and writes it with one shared Simple XML Persister. Decoding reads with that
 * same Persister, trying field, record and message types in turn and wrapping the first match. The
 * Persister is built once in the static initializer, with enum transforms and an XML prolog, and
 * both directions depend on it.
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

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public final class MetadataFactoryImpl implements MetadataFactory {

    /**
     * Built once when the class is initialised and shared by every encode and decode call. A
     * failure while creating it becomes an AssertionError, so the class cannot load without it.
     */
    private static final Serializer SIMPLEXML_CONTEXT;

    static {
        try {
            SIMPLEXML_CONTEXT = createContext();
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Serializer createContext() {
        Matcher matcher = new Matcher() {

            // Gives the two XML enum types their own Transformer, which converts them to and from
            // text. Returning null for any other class leaves Simple to use its default
            // conversion.
            public Transform match(Class type) throws Exception {
                if (type.isEnum()) {
                    if (type.equals(JAXBDataType.class)) {
                        return new JAXBDataType.Transformer();
                    }
                    else if (type.equals(JAXBTopicDataType.class)) {
                        return new JAXBTopicDataType.Transformer();
                    }
                }
                return null;
            }

        };

        // This prolog is written at the top of every document the Persister produces.
        Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");

        return new Persister(matcher, format);
    }

    @Override
    public MContent.Builder contentBuilder(String name)
    throws IllegalArgumentException {
        return new MContentImpl.Builder(name);
    }

    @Override
    public MContent content(String name, MRecord... records)
    throws IllegalArgumentException, MetadataViolationException {
        // A null or empty array is rejected before any builder exists, so the content needs at
        // least one record.
        if (records == null || records.length == 0) {
            throw new IllegalArgumentException("Null or empty records");
        }
        MContent.Builder builder = contentBuilder(name);
        // Records are added in array order. A null element stops the loop with an
        // IllegalArgumentException, and build() is never reached. Any MetadataViolationException
        // comes from the builder's add or build.
        for (MRecord record : records) {
            if (record == null) {
                throw new IllegalArgumentException("Null record");
            }
            builder.add(record);
        }
        return builder.build();
    }

    @Override
    public MRecord.Builder recordBuilder(String name)
    throws IllegalArgumentException {
        return new MRecordImpl.Builder(name);
    }

    @Override
    public MRecord record(String name, MField... fields)
    throws IllegalArgumentException, MetadataViolationException {
        // Follows the same rules as content(): at least one field, no null elements, and fields
        // added in array order.
        if (fields == null || fields.length == 0) {
            throw new IllegalArgumentException("Null or empty fields");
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
    public MString.Builder stringBuilder(String name)
    throws IllegalArgumentException {
        return new MStringImpl.Builder(name);
    }

    @Override
    public MIntegerString.Builder integerBuilder(String name)
    throws IllegalArgumentException {
        return new MIntegerStringImpl.Builder(name);
    }

    @Override
    public MDecimalString.Builder decimalBuilder(String name)
    throws IllegalArgumentException {
        return new MDecimalStringImpl.Builder(name);
    }

    @Override
    public MCustomString.Builder customBuilder(String name, String handler) throws IllegalArgumentException {
        return new MCustomStringImpl.Builder(name, handler);
    }

    @Override
    public MString string(String name)
    throws IllegalArgumentException {
        // Each shorthand creates a new builder, so calls share no builder state.
        return stringBuilder(name).build();
    }

    @Override
    public MString string(String name, String defaultValue)
    throws IllegalArgumentException {
        return stringBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name)
    throws IllegalArgumentException {
        return decimalBuilder(name).build();
    }

    @Override
    public MDecimalString decimal(String name, String defaultValue)
    throws IllegalArgumentException {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name, double defaultValue)
    throws IllegalArgumentException {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MDecimalString decimal(String name, BigDecimal defaultValue)
    throws IllegalArgumentException {
        return decimalBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name)
    throws IllegalArgumentException {
        return integerBuilder(name).build();
    }

    @Override
    public MIntegerString integer(String name, String defaultValue)
    throws IllegalArgumentException {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name, int defaultValue)
    throws IllegalArgumentException {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MIntegerString integer(String name, BigInteger defaultValue)
    throws IllegalArgumentException {
        return integerBuilder(name).defaultValue(defaultValue).build();
    }

    @Override
    public MCustomString customString(String name, String handlerClass) throws IllegalArgumentException {
        return customBuilder(name, handlerClass).build();
    }

    @Override
    public String encodeAsXML(MNode metadata)
    throws IllegalArgumentException, Exception {
        return encodeAsXML(metadata, false);
    }

    @Override
    public String encodeAsXML(MNode metadata, boolean format)
    throws IllegalArgumentException, Exception {
        // The node must be an MNodeImpl, because only that class provides the XML-bound form. Any
        // other MNode fails the cast below with a ClassCastException.
        if (metadata == null) {
            throw new IllegalArgumentException("Null metadata");
        }
        JAXBNode jaxbNode = ((MNodeImpl) metadata).toJaxbObject();
        StringWriter result = new StringWriter();
        // In every branch the node is written into the StringWriter through the shared Persister,
        // whose output begins with the prolog set in createContext.
        if (jaxbNode instanceof JAXBMessage) {
            SIMPLEXML_CONTEXT.write((JAXBMessage) jaxbNode, result);
        }
        else if (jaxbNode instanceof JAXBRecord) {
            SIMPLEXML_CONTEXT.write((JAXBRecord) jaxbNode, result);
        }
        else if (jaxbNode instanceof JAXBField) {
            SIMPLEXML_CONTEXT.write((JAXBField) jaxbNode, result);
        }
        else {
            SIMPLEXML_CONTEXT.write(jaxbNode, result);
        }
        return result.toString();
    }

    /**
     * Returns null rather than throwing when the class is null, when strict validation says the
     * XML does not fit, or when validate or read throws. This lets decodeFromXML treat null as
     * "not this type" and move on to the next candidate.
     */
    private static <T> T tryDecode(Class<T> cls, String xml)
    throws Exception {
        if (cls == null) {
            return null;
        }
        try {
            // Strict validation runs before the strict read, so a document that only partly fits
            // the class is rejected here rather than half-read.
            if (!SIMPLEXML_CONTEXT.validate(cls, xml, true)) {
                return null;
            }
            T result = SIMPLEXML_CONTEXT.read(cls, xml, true);
            return result;
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Override
    public MNode decodeFromXML(String xml)
    throws IllegalArgumentException, IllegalStateException, Exception {
        if (xml == null) {
            throw new IllegalArgumentException("Null xml");
        }
        // Fields are tried first. A field whose type matches none of the four cases falls out of
        // the switch and goes on to the record attempt.
        JAXBField field = tryDecode(JAXBField.class, xml);
        if (field != null) {
            switch (field.getType()) {
                case CUSTOM_STRING:
                    // A decoded node has no parent, hence the null second argument. This holds for
                    // all four field kinds and for records.
                    return new MCustomStringImpl(field, null);
                case DECIMAL_STRING:
                    return new MDecimalStringImpl(field, null);
                case INTEGER_STRING:
                    return new MIntegerStringImpl(field, null);
                case STRING:
                    return new MStringImpl(field, null);
            }
        }
        // Reached when the XML is not a field, or is a field with an unmatched type.
        JAXBRecord record = tryDecode(JAXBRecord.class, xml);
        if (record != null) {
            return new MRecordImpl(record, null);
        }
        JAXBMessage message = tryDecode(JAXBMessage.class, xml);
        if (message != null) {
            return new MContentImpl(message);
        }
        // Reached only when none of the three types decoded. This read is not wrapped in
        // tryDecode, so a parse failure propagates to the caller; a successful read ends in an
        // IllegalStateException that names the class read.
        JAXBNode node = SIMPLEXML_CONTEXT.read(JAXBNode.class, xml);
        throw new IllegalStateException("Unexpected object of class " + node.getClass());
    }

}
