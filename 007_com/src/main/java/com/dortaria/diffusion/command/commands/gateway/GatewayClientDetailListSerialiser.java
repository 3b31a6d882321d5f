/*
 * Encodes a list of gateway client details and decodes it back. Each detail is the client key,
 * written by the shared key serialiser, followed by a nullable block of connection details. Inside
 * that block the active session id and the configuration mode are also nullable, while the passive
 * session ids are a plain string collection. The private write and read helpers are passed to
 * EncodedDataCodec as element and value codecs, so each pair must consume exactly the fields the
 * other produces, in the same order.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientDetailList}: a list of details, each the
 * client key followed by its connection details if it is connected (the
 * active session id, the passive session ids and the configuration mode; the
 * first is absent until a session registers, the last until one validates).
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-detail-list", valueType = GatewayClientDetailList.class)
public final class GatewayClientDetailListSerialiser extends AbstractSerialiser<GatewayClientDetailList> {

    /**
     * This cached constant array turns a mode byte back into its constant. The byte is the
     * ordinal, so reordering ConfigurationMode changes what each byte means on the wire.
     */
    private static final Gateway.ConfigurationMode[] MODES = Gateway.ConfigurationMode.values();

    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser the client key serialiser
     */
    public GatewayClientDetailListSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientDetailList list) throws IOException {
        EncodedDataCodec.writeCollection(out, this::writeDetail, list.getGatewayClientDetails());
    }

    @Override
    protected GatewayClientDetailList readUnchecked(InputStream in) throws IOException {
        return new GatewayClientDetailList(EncodedDataCodec.readList(in, this::readDetail));
    }

    private void writeDetail(OutputStream out, GatewayClientDetail detail) throws IOException {
        theKeySerialiser.write(out, detail.getKey());
        EncodedDataCodec.writeNullable(
            out,
            GatewayClientDetailListSerialiser::writeConnectedDetails,
            detail.getConnectedClientDetails());
    }

    private GatewayClientDetail readDetail(InputStream in) throws IOException {
        final GatewayClientKey key = theKeySerialiser.read(in);
        return new GatewayClientDetail(
            key,
            EncodedDataCodec.readNullable(in, GatewayClientDetailListSerialiser::readConnectedDetails));
    }

    private static void writeConnectedDetails(
        OutputStream out,
        GatewayConnectedClientDetails details) throws IOException {
        // The order is fixed as active session id, passive ids, then mode, and
        // readConnectedDetails reads them in the same sequence.
        EncodedDataCodec.writeNullable(out, EncodedDataCodec::writeString, details.getActiveSessionId());
        EncodedDataCodec.writeStrings(out, details.getPassiveSessionIds());
        // The mode is written as its ordinal in one byte. For example, a mode with ordinal 2
        // becomes byte 2 and reads back as MODES[2].
        EncodedDataCodec.writeNullable(
            out,
            (o, mode) -> EncodedDataCodec.writeByte(o, (byte) mode.ordinal()),
            details.getConfigurationMode());
    }

    private static GatewayConnectedClientDetails readConnectedDetails(InputStream in) throws IOException {
        final String activeSessionId = EncodedDataCodec.readNullable(in, EncodedDataCodec::readString);
        // The passive ids are copied into a HashSet, so duplicates collapse and the order they
        // were written in is lost.
        return new GatewayConnectedClientDetails(
            activeSessionId,
            new HashSet<>(EncodedDataCodec.readStrings(in)),
            EncodedDataCodec.readNullable(in, i -> MODES[EncodedDataCodec.readByte(i)]));
    }
}
