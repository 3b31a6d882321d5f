/*
 * Implements the JSON data type over values held as CBOR bytes. Reading bytes, and the value that
 * fromJsonString builds, both go through the binary delta type that JSONImpl shares, while writing
 * just copies a value's bytes out. fromJsonString converts JSON text to CBOR with Jackson and
 * takes exactly one value. Delta types are looked up by name or by class, both ending at that same
 * binary delta type, and values can also be read as MQTTUTF8 text.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaType;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * See {@link JSONDataType} for the public API documentation.
 *
 */
@Immutable
public final class JSONDataTypeImpl implements JSONDataType {

    @Override
    public String getTypeName() {
        return "json";
    }

    @Override
    public void writeValue(final JSON value, final OutputStream out) throws IOException {
        value.copyTo(out);
    }

    @Override
    public JSONImpl readValue(final byte[] in, final int offset, final int length) {
        // The cast relies on the shared binary delta type building JSONImpl values, which lets
        // both byte-array overloads return the concrete type.
        return (JSONImpl) binaryDeltaType().readValue(in, offset, length);
    }
    
    @Override
    public JSONImpl readValue(final byte[] in) {
        return readValue(in, 0, in.length);
    }

    @Override
    public JSON readValue(final Bytes in) throws InvalidDataException {
        return readValue(in.toByteArray());
    }

    @Override
    public BinaryDeltaType<JSON, JSONImpl> binaryDeltaType() {
        return JSONImpl.BINARY_DELTA_TYPE;
    }

    @Override
    public JSON fromJsonString(String json) {
        try {
            JsonParser parser = JacksonContext.JSON_FACTORY.createParser(json);
            // Empty or whitespace-only text gives no first token and is rejected here rather than
            // producing an empty value.
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No JSON value found");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream(json.length()); 
            JsonGenerator g = JacksonContext.createCborGenerator(baos);
            // Copies the current token, and for an object or array everything up to its matching
            // end, leaving the parser on that value's last token.
            g.copyCurrentStructure(parser);
            // Closing flushes the generator into baos; without it the bytes read below could be
            // incomplete.
            g.close();
            // Anything after the first value fails: for "1 2" the 1 is copied, then the 2 is found
            // here.
            if (parser.nextToken() != null) {
                throw new InvalidDataException("Input contains more than one value");
            }
            return readValue(baos.toByteArray());
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions, so malformed text also ends up as
            // InvalidDataException.
            throw new InvalidDataException(e);
        }
    }

    @Override
    public DeltaType<? extends JSON, ?> deltaType(String name) {
        if (binaryDeltaType().getName().equals(name)) {
            return binaryDeltaType();
        } else {
            throw new IllegalArgumentException("Unknown delta type '" + name + "'");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <D> DeltaType<JSON, D> deltaType(Class<D> deltaClass) {
        // BinaryDelta or any supertype of it maps to the binary delta type, which is what makes the
        // unchecked cast hold.
        if (deltaClass.isAssignableFrom(BinaryDelta.class)) {
            return (DeltaType<JSON,D>) binaryDeltaType();
        } else {
            throw new IllegalArgumentException("No delta type for " + deltaClass);
        }
    }

    @Override
    public <T> boolean canReadAs(Class<T> classOfT) {
        // isAssignableFrom accepts JSON and every type it extends, such as Object; MQTTUTF8 is
        // listed because readAs converts to it.
        return classOfT.isAssignableFrom(JSON.class) || classOfT == MQTTUTF8.class;
    }

    @Override
    public <T> T readAs(Class<T> classOfT, byte[] bytes, int offset, int length) {
        if (classOfT == MQTTUTF8.class) {
            // The JSON text, as an MQTT PUBLISH payload carries it
            return classOfT.cast(new MQTTUTF8(
                readValue(bytes, offset, length).toJsonString().getBytes(StandardCharsets.UTF_8)));
        }
        // Every other class falls to the interface's default conversion.
        return JSONDataType.super.readAs(classOfT, bytes, offset, length);
    }

    @Override
    public void validate(JSON value) {
        value.validate();
    }

    @Override
    public DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType() {
        // The binary delta of the serialised values, as the data types built on AbstractDataType have.
        return BytesDataType.INSTANCE.serializedBinaryDeltaType();
    }
}
