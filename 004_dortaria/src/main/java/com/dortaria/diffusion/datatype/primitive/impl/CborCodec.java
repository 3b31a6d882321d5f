/*
 * Writes and reads the single CBOR scalars of the primitive data types through Jackson's CBOR
 * generator and parser. Each encode method opens a generator over the caller's stream, writes one
 * value and closes the generator. Each decode method parses a byte range, maps CBOR null to a Java
 * null and checks the token kind. It then requires that no token follows, so a range must hold
 * exactly one value. Parse failures surface as the unchecked InvalidDataException.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Encodes and decodes the single CBOR values that the primitive data types use. A
 * {@code null} value is written as CBOR null.
 */
@Immutable
public final class CborCodec {

    private CborCodec() {
    }

    /**
     * Write a string, or CBOR null.
     */
    public static void encodeString(OutputStream out, String value) throws IOException {
        // Closing the generator at the end of the block flushes its buffered bytes to out.
        try (CBORGenerator g = JacksonContext.createCborGenerator(out)) {
            g.writeString(value);
        }
    }

    /**
     * Write a double.
     */
    public static void encodeDouble(OutputStream out, double value) throws IOException {
        try (CBORGenerator g = JacksonContext.createCborGenerator(out)) {
            g.writeNumber(value);
        }
    }

    /**
     * Write a long integer.
     */
    public static void encodeInteger(OutputStream out, long value) throws IOException {
        try (CBORGenerator g = JacksonContext.createCborGenerator(out)) {
            g.writeNumber(value);
        }
    }

    /**
     * Write CBOR null.
     */
    public static void encodeNull(OutputStream out) throws IOException {
        try (CBORGenerator g = JacksonContext.createCborGenerator(out)) {
            g.writeNull();
        }
    }

    /**
     * Read a string, or {@code null} for CBOR null.
     */
    public static String decodeString(byte[] bytes, int offset, int length) throws InvalidDataException {
        try (CBORParser p = parser(bytes, offset, length)) {
            final JsonToken token = p.nextToken();
            // Null still goes through end, so a null followed by more bytes is rejected like any
            // other value.
            if (token == JsonToken.VALUE_NULL) {
                return end(p, null);
            }
            if (token != JsonToken.VALUE_STRING) {
                throw new InvalidDataException("Not a CBOR string: " + token);
            }
            return end(p, p.getText());
        }
        catch (IOException e) {
            // An InvalidDataException thrown inside the try is unchecked and passes this catch
            // untouched; only Jackson's IOExceptions are wrapped.
            throw new InvalidDataException(e);
        }
    }

    /**
     * Read a long integer, or {@code null} for CBOR null.
     */
    public static Long decodeInteger(byte[] bytes, int offset, int length) throws InvalidDataException {
        try (CBORParser p = parser(bytes, offset, length)) {
            final JsonToken token = p.nextToken();
            if (token == JsonToken.VALUE_NULL) {
                return end(p, null);
            }
            // Only an integer token passes; a CBOR float such as 1.0 is rejected rather than
            // truncated.
            if (token != JsonToken.VALUE_NUMBER_INT) {
                throw new InvalidDataException("Not a CBOR integer: " + token);
            }
            // An integer beyond the long range makes getLongValue throw, and the catch below wraps
            // that failure.
            return end(p, p.getLongValue());
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
    }

    /**
     * Read a double, or {@code null} for CBOR null. An integer is read as its double value.
     */
    public static Double decodeDouble(byte[] bytes, int offset, int length) throws InvalidDataException {
        try (CBORParser p = parser(bytes, offset, length)) {
            final JsonToken token = p.nextToken();
            if (token == JsonToken.VALUE_NULL) {
                return end(p, null);
            }
            // Integers are accepted too, so an encoded 3 reads as 3.0.
            if (token != JsonToken.VALUE_NUMBER_FLOAT && token != JsonToken.VALUE_NUMBER_INT) {
                throw new InvalidDataException("Not a CBOR number: " + token);
            }
            return end(p, p.getDoubleValue());
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
    }

    private static CBORParser parser(byte[] bytes, int offset, int length) {
        // Without this check an empty range would give a null first token and fail with the less
        // clear type message.
        if (length == 0) {
            throw new InvalidDataException("No CBOR value");
        }
        return JacksonContext.createCBORParser(bytes, offset, length);
    }

    private static <T> T end(CBORParser p, T value) throws IOException {
        // A null token means the input is exhausted; any further token, such as a second value,
        // makes the whole range invalid.
        if (p.nextToken() != null) {
            throw new InvalidDataException("Trailing data after CBOR value");
        }
        return value;
    }
}
