/*
 * Defines the "json" data type, whose values are held as CBOR bytes. fromJsonString parses JSON
 * text with Jackson, re-encodes exactly one value as CBOR, then reads those bytes back as a JSON
 * value. The constructor also registers a conversion from the stored bytes to MQTTUTF8.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.internal.SupplierFromBytes;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.dortaria.repackaged.jackson.core.JsonGenerator;
import com.dortaria.repackaged.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link JSONDataType}.
 */
@Immutable
public final class JSONDataTypeImpl extends AbstractDataType<JSON, JSONImpl>
    implements JSONDataType {

    public JSONDataTypeImpl() {
        super("json",
            JSON.class,
            JSONImpl.class,
            JSONImpl::new,
            JSONImpl.class::cast,
            JSON.class::cast,
            Collections.singletonMap(
                MQTTUTF8.class, (SupplierFromBytes<Object>) JSONDataTypeImpl::toMQTTUTF8),
            true);
    }

    /**
     * Turns the value's stored bytes at offset o and length l into JSON text, then wraps it as
     * MQTTUTF8.
     */
    private static MQTTUTF8 toMQTTUTF8(byte[] bs, int o, int l) {
        return new MQTTUTF8(JSONImpl.toJsonUTF8(bs, o, l));
    }

    @Override
    public JSON fromJsonString(String json) {
        final ByteArrayOutputStream baos;
        try {
            JsonParser parser = JacksonContext.JSON_FACTORY.createParser(json);
            // A null first token means the text is empty or holds only whitespace.
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No JSON value found");
            }
            baos = new ByteArrayOutputStream(json.length());
            JsonGenerator g = JacksonContext.createCborGenerator(baos);
            // Copies the whole value that starts at the current token, leaving the parser on that
            // value's last token.
            g.copyCurrentStructure(parser);
            g.close();
            // Any token after that value means trailing input, so text such as "1 2" is rejected.
            if (parser.nextToken() != null) {
                throw new InvalidDataException("Input contains more than one value");
            }
        } catch (IOException e) {
            // Jackson syntax errors are IOExceptions, so malformed JSON is also reported here as
            // InvalidDataException.
            throw new InvalidDataException(e);
        }
        return readValue(baos.toByteArray());
    }

    @Override
    public void validate(JSON value) {
        value.validate();
    }
}
