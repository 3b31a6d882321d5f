/*
 * Encodes a JMX fetch response as a map from string keys to result wrappers, where each wrapper
 * holds either result bytes or an error reason. Each wrapper is written as a one-byte tag followed
 * by its payload, and readResultWrapper reverses writeResultWrapper using that tag. Error reasons
 * are delegated to the injected ErrorReasonSerialiser.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReasonSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for protocol 20 JMX fetch responses.
 */
@Immutable
@CommandSerialiser(spec = "protocol20-jmx-fetch-response", valueType = JmxFetchResponse.class)
public final class Protocol20JmxFetchResponseSerialiser extends AbstractSerialiser<JmxFetchResponse> {

    private final ErrorReasonSerialiser errorReasonSerialiser;

    /**
     * Constructor.
     *
     * @param errorReasonSerialiser to serialise errors
     */
    public Protocol20JmxFetchResponseSerialiser(ErrorReasonSerialiser errorReasonSerialiser) {
        this.errorReasonSerialiser = errorReasonSerialiser;
    }

    @Override
    protected JmxFetchResponse readUnchecked(InputStream in) throws IOException {
        // Keys are read as strings and each value through readResultWrapper, in the same order
        // write uses.
        Map<String,JmxFetchResponse.JmxResultWrapper> clusterJmxResponses = EncodedDataCodec.readMap(
            in,
            EncodedDataCodec::readString,
            this::readResultWrapper
        );
        return new JmxFetchResponse(clusterJmxResponses);
    }

    /**
     * Reads a result wrapper.
     *
     * @param in to read from
     * @return an instance
     * @throws IOException on error
     */
    protected JmxFetchResponse.JmxResultWrapper readResultWrapper(InputStream in) throws IOException {
        switch (EncodedDataCodec.readByte(in)) {
            // Tag 0x00 means a byte array follows, which is converted to IBytes for the result.
            case 0x00:
                return new JmxFetchResponse.JmxResultWrapper(
                    IBytes.toIBytes(
                        EncodedDataCodec.readByteArray(in)
                    )
                );
            // Any other tag, including the 0x01 that writeResultWrapper uses, is read as an error
            // reason, so an unknown tag is parsed as an error rather than rejected.
            default:
                return new JmxFetchResponse.JmxResultWrapper(errorReasonSerialiser.read(in));
        }
    }

    @Override
    public void write(OutputStream out, JmxFetchResponse response) throws IOException {
        EncodedDataCodec.writeMap(
            out,
            EncodedDataCodec::writeString,
            this::writeResultWrapper,
            response.getMap());
    }

    /**
     * Writes a result wrapper.
     *
     * @param out to write to
     * @param resultWrapper to write
     * @throws IOException on error
     */
    protected void writeResultWrapper(OutputStream out, JmxFetchResponse.JmxResultWrapper resultWrapper)
            throws IOException {
        // A wrapper with a result gets tag 0x00 and its bytes; one without gets tag 0x01 and its
        // error reason, which readResultWrapper maps back.
        if (resultWrapper.hasResult()) {
            EncodedDataCodec.writeByte(out, (byte) 0x00);
            EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(resultWrapper.getBytes()));
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0x01);
            errorReasonSerialiser.write(out, resultWrapper.getErrorReason());
        }
    }
}
