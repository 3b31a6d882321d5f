/*
 * Encodes and decodes a SetSessionPropertiesRequest through its superclass, which is built with a
 * SessionIdSerialiser and passes completeRead the session ID as an argument. completeWrite and
 * completeRead cover only the two property sections. Each section is a flag byte, 0 for empty or 1
 * followed by a string map or string list. The map section comes before the list section, and
 * reads must keep that order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link SetSessionPropertiesRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec="set-session-properties-request", valueType=SetSessionPropertiesRequest.class)
public final class SetSessionPropertiesRequestSerialiser extends AbstractSessionIdRequestSerialiser<SetSessionPropertiesRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     */
    public SetSessionPropertiesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        // The session ID serialiser is handed to the superclass, and this class does not use it
        // directly.
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, SetSessionPropertiesRequest request) throws IOException {
        // An empty overwrite map is written as flag 0 with no body. On read it becomes
        // Collections.emptyMap(), so it comes back as an equal empty map.
        if (request.getOverwriteProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte)0);
        } else {
            EncodedDataCodec.writeByte(out, (byte)1);
            EncodedDataCodec.writeStringMap(out, request.getOverwriteProperties());
        }
        if (request.getRemoveProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte)0);
        } else {
            EncodedDataCodec.writeByte(out, (byte)1);
            EncodedDataCodec.writeStrings(out, request.getRemoveProperties());
        }
    }

    @Override
    protected SetSessionPropertiesRequest completeRead(InputStream in, InternalSessionId sessionId) throws IOException {
        Map<String,String> overwriteProperties;
        List<String> removeProperties;
        // The flag is compared as a byte. A 1 reads a map, a 0 yields an empty one, and any other
        // value, such as 2, raises an IOException before the list flag is touched.
        final byte optionStringMap = EncodedDataCodec.readByte(in);
        if (optionStringMap == (byte)1) {
            overwriteProperties = EncodedDataCodec.readStringMap(in);
        } else if (optionStringMap == (byte)0) {
            overwriteProperties = Collections.emptyMap();
        } else {
            throw new IOException("Invalid map option byte ");
        }
        final byte optionStringList = EncodedDataCodec.readByte(in);
        if (optionStringList == (byte)1) {
            removeProperties = EncodedDataCodec.readStrings(in);
        } else if (optionStringList == (byte)0) {
            removeProperties = Collections.emptyList();
        } else {
            throw new IOException("Invalid list option byte ");
        }
        return new SetSessionPropertiesRequest(sessionId, overwriteProperties, removeProperties);
    }
}
