package com.dortaria.diffusion.datatype.impl.cbor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
public final class JacksonContext {

    private JacksonContext() {
    }

    /**
     * Configured once here and never changed afterwards, so they are shared by all callers.
     */
    public static final CBORFactory CBOR_FACTORY = new CBORFactory();

    /**
     * {@link JsonFactory} for generating JSON strings.
     */
    public static final JsonFactory JSON_FACTORY = new JsonFactory();
    /**
     * Closing a generator from this factory does not append closing brackets for unfinished arrays
     * or objects. The text stays exactly as written.
     */
    private static final JsonFactory JSON_TO_STRING_FACTORY = new JsonFactory()
        .disable(JsonGenerator.Feature.QUOTE_FIELD_NAMES)
        .disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);

    /**
     * Create a {@link CBORParser} for the given bytes.
     *
     * @param bytes the bytes.
     * @param offset the offset.
     * @param length the length.
     *
     * @return the {@link CBORParser}
     */
    public static CBORParser createCBORParser(byte[] bytes, int offset, int length) {
        try {
            // Parsing a byte array involves no stream I/O, so IOException is treated as
            // impossible.
            return CBOR_FACTORY.createParser(bytes, offset, length);
        }
        catch (IOException e) {
            // IO Exception not actually thrown.
            throw new AssertionError(e);
        }
    }

    /**
     * Create a {@link JsonGenerator} for JSON to the given output stream.
     * Note: The returned {@link JsonGenerator} does not close the target, ie the caller
     * must always close the generator.
     * @param out to generate to.
     *
     * @return the created generator.
     */
    public static JsonGenerator createJsonGenerator(OutputStream out) {
        return createGenerator(JSON_FACTORY, out);
    }

    /**
     * Create a {@link JsonGenerator} for JSON to the given output stream.
     * Note: The returned {@link JsonGenerator} does not close the target, ie the caller
     * must always close the generator.
     * Field names are written without quotes.
     *
     * @param out to generate to.
     *
     * @return the created generator.
     */
    public static JsonGenerator createJsonGeneratorForToString(OutputStream out) {
        return createGenerator(JSON_TO_STRING_FACTORY, out);
    }

    /**
     * Create a {@link CBORGenerator} to the given output stream.
     * Note: The returned {@link CBORGenerator} does not close the target, ie the caller
     * must always close the generator.
     * @param out to generate to.
     *
     * @return the created generator.
     */
    public static CBORGenerator createCborGenerator(OutputStream out) {
        // A CBORFactory always creates a CBORGenerator, so this cast holds.
        return (CBORGenerator) createGenerator(CBOR_FACTORY, out);
    }

    private static JsonGenerator createGenerator(JsonFactory factory, OutputStream out) {
        try {
            // With AUTO_CLOSE_TARGET off, closing the generator flushes it but leaves out open.
            // Buffers can then still be read, and callers' streams are not closed.
            return factory.createGenerator(out)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        }
        catch (IOException e) {
            // IO Exception not actually thrown.
            throw new AssertionError(e);
        }
    }

}
