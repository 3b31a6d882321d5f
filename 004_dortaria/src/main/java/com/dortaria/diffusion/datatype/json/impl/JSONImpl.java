/*
 * Holds one JSON value as CBOR bytes within a byte range and turns it into JSON text, a short
 * preview, a validity check or a delta against another value. Binary diffs and applied deltas both
 * go through the shared BINARY_DELTA_TYPE, whose factory rebuilds a JSONImpl from a byte range.
 * diff wraps that binary delta in a JSONDeltaImpl. toJsonString, validate and toString each open a
 * new CBOR parser over the same bytes, so no parser state is shared between calls.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaType;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDelta;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * A JSON value encoded as CBOR in a byte buffer.
 */
@Immutable
public final class JSONImpl extends AbstractBytes implements JSON {

    /**
     * Our {@link BinaryDeltaType}.
     */
    static final BinaryDeltaType<JSON, JSONImpl> BINARY_DELTA_TYPE =
        new BinaryDeltaType<>((bytes, offset, length) -> new JSONImpl(bytes, offset, length));

    /**
     * Constructor.
     *
     * @param bytes bytes containing the CBOR encoding of the value
     * @param offset offset of first byte
     * @param length number of bytes
     */
    public JSONImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public BinaryDelta binaryDiff(JSON o) {
        // The argument order puts the other value first as the original and this value second as
        // the target.
        return BINARY_DELTA_TYPE.diff(o, this);
    }

    @Override
    public JSONImpl apply(BinaryDelta delta) {
        // The cast holds because BINARY_DELTA_TYPE's factory only builds JSONImpl instances.
        return (JSONImpl) BINARY_DELTA_TYPE.apply(this, delta);
    }

    @Override
    public JSONDelta diff(JSON original) {
        BinaryDelta binaryDiff = binaryDiff(original);
        // A BinaryDeltaImpl is handed to the JSONDeltaImpl; any other delta type leads to one
        // built from the two values alone. Casting original to JSONImpl throws ClassCastException
        // for other JSON implementations.
        if (binaryDiff instanceof BinaryDeltaImpl) {
            return new JSONDeltaImpl((JSONImpl) original, this, (BinaryDeltaImpl) binaryDiff);
        } else {
            return new JSONDeltaImpl((JSONImpl) original, this);
        }
    }

    @Override
    public String toJsonString() {
        ByteArrayOutputStream baos;
        final CBORParser parser = JacksonContext.createCBORParser(bytes(), offset(), length());
        try {
            // An empty byte range yields no first token, so it is rejected before any output is
            // written.
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No CBOR data item found");
            }
            // Twice the CBOR length is only a starting capacity, for example 80 bytes for 40; the
            // stream grows if the text is longer.
            baos = new ByteArrayOutputStream(length() * 2);
            final JsonGenerator generator = JacksonContext.createJsonGenerator(baos);
            // Copies exactly one complete data item, so any further token means a second top-level
            // item.
            generator.copyCurrentStructure(parser);
            generator.close();
            if (parser.nextToken() != null) {
                throw new InvalidDataException("CBOR contains more than one value");
            }
        } catch (IOException e) {
            // Parse and generation failures are rethrown as InvalidDataException, so callers see
            // one exception type.
            throw new InvalidDataException(e);
        }
        return CharsetUtils.bytesUTF8ToString(baos.toByteArray());
    }

    @Override
    public JSON validate() {
        final CBORParser parser = JacksonContext.createCBORParser(bytes(), offset(), length());
        try {
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No CBOR data item found");
            }
            // Each token read while the parsing context is the root counts once, so a second
            // root-level token means a second top-level value. For CBOR holding the numbers 1 then
            // 2, token 1 brings the count to 1 and token 2 throws.
            for (int rootTokens = 0; ; ) {
                if (parser.getParsingContext().inRoot()) {
                    if (rootTokens++ > 0) {
                        throw new InvalidDataException("CBOR contains more than one value");
                    }
                }
                if (parser.nextToken() == null) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new InvalidDataException(e);
        }
        // If the input ends while an array or object is still open, the context is not the root.
        if (!parser.getParsingContext().inRoot()) {
            throw new InvalidDataException("CBOR structure not closed");
        }
        return this;
    }

    @Override
    public String toString() {
        final int maxTokenStart = 80;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(maxTokenStart * 2);
        final CBORParser parser = JacksonContext.createCBORParser(bytes(), offset(), length());
        try {
            final JsonGenerator generator = JacksonContext.createJsonGeneratorForToString(baos);
            for (; ; ) {
                final JsonToken token = parser.nextToken();
                if (token == null) {
                    break;
                }
                generator.copyCurrentEvent(parser);
                // The offset is checked after copying, so the token that crosses 80 bytes is still
                // included in the preview.
                if (parser.getCurrentLocation().getByteOffset() >= maxTokenStart) {
                    break;
                }
            }
            generator.close();
            return "JSON <" + length() + " bytes> " + CharsetUtils.bytesUTF8ToString(baos.toByteArray());
        } catch (IOException e) {
            // JSONImpl should be valid
            return "Invalid JSON value <" + length() + " bytes>";
        }
    }
}
