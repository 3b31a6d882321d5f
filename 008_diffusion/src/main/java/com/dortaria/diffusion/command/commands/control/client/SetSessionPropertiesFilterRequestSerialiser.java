/*
 * Encodes a SetSessionPropertiesFilterRequest as the filter string followed by two optional
 * sections, and decodes the same layout back into a new request. Each section starts with a flag
 * byte: 0 means empty and nothing follows, and 1 means a string map or string list follows.
 * readUnchecked must consume the fields in exactly the order that write produces them.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link SetSessionPropertiesFilterRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec="set-session-properties-filter-request", valueType=SetSessionPropertiesFilterRequest.class)
public final class SetSessionPropertiesFilterRequestSerialiser extends AbstractSerialiser<SetSessionPropertiesFilterRequest> {

    @Override
    public void write(OutputStream out, SetSessionPropertiesFilterRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getFilter());
        // An empty map is sent as the lone flag 0, so the map codec is never called with no
        // entries. For example, filter "a" with no overwrites and remove list ["p"] becomes the
        // string "a", then 0, then 1, then the list.
        if (request.getOverwriteProperties().isEmpty()) {
            out.write(0);
        } else {
            out.write(1);
            EncodedDataCodec.writeStringMap(out, request.getOverwriteProperties());
        }
        if (request.getRemoveProperties().isEmpty()) {
            out.write(0);
        } else {
            out.write(1);
            EncodedDataCodec.writeStrings(out, request.getRemoveProperties());
        }
    }

    @Override
    protected SetSessionPropertiesFilterRequest readUnchecked(InputStream in) throws IOException {
        String filter = EncodedDataCodec.readString(in);
        Map<String,String> map;
        List<String> list;
        int b = EncodedDataCodec.readByte(in);
        if (b == 0) {
            map = Collections.emptyMap();
        }
        else if (b == 1) {
            map = EncodedDataCodec.readStringMap(in);
        }
        else {
            // Any flag other than 0 or 1 means the stream is out of step, so decoding stops with
            // an IOException before the list flag is read.
            throw new IOException("Invalid map option byte ");
        }
        b = EncodedDataCodec.readByte(in);
        if (b == 0) {
            list = Collections.emptyList();
        }
        else if (b == 1) {
            list = EncodedDataCodec.readStrings(in);
        }
        else {
            throw new IOException("Invalid list option byte ");
        }
        return new SetSessionPropertiesFilterRequest(filter, map, list);
    }

}
