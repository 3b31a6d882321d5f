/*
 * Encodes a peer-to-peer send request as three consecutive parts (the origin session id, the
 * property map as strings, and the wrapped messaging send request) and decodes them back in the
 * same order. The session id and the inner request go to the two serialisers supplied at
 * construction. The property map goes through the shared codec's string map methods. Nothing in
 * the stream marks where one part ends, so write and readUnchecked must keep the same field order.
 */
package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link PeerMessagingSendRequest peer to peer send
 * requests}.
 *
 * <table border="1">
 * <caption>Message layout</caption>
 * <thead><tr><th>Description</th><th>Type</th></tr></thead>
 * <tbody><tr><td>Origin</td><td>{@link SessionId}</td></tr>
 * <tr><td>Properties Count</td><td>{@link Integer}</td></tr>
 * <tr><td>Property</td><td>{@link String}</td></tr>
 * <tr><td>Value</td><td>{@link String}</td></tr>
 * <tr><td>&hellip;</td><td>&hellip;</td></tr>
 * <tr><td>Request</td><td>{@link MessagingSendRequest}</td></tr>
 * </tbody>
 * </table>
 *
 */
@Immutable
@CommandSerialiser(spec = "peer-messaging-send-request",
    valueType = PeerMessagingSendRequest.class)
public final class PeerMessagingSendRequestSerialiser
        extends AbstractSerialiser<PeerMessagingSendRequest> {
    /**
     * Handles the origin, which is always the first item in the stream.
     */
    private final SessionIdSerialiser sessionIdSerialiser;
    /**
     * Handles the wrapped request, which is always the last item in the stream.
     */
    private final MessagingSendRequestSerialiser messagingSendRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser {@link SessionId} serialiser.
     * @param messagingSendRequestSerialiser {@link MessagingSendRequest send messaging request} serialiser.
     */
    public PeerMessagingSendRequestSerialiser(
            SessionIdSerialiser sessionIdSerialiser,
            MessagingSendRequestSerialiser messagingSendRequestSerialiser) {

        this.sessionIdSerialiser = sessionIdSerialiser;
        this.messagingSendRequestSerialiser = messagingSendRequestSerialiser;

    }

    @Override
    protected PeerMessagingSendRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the three reads consume origin,
        // properties and request in the order write produced them; reordering these arguments
        // would misread the stream.
        return new PeerMessagingSendRequest(
            sessionIdSerialiser.read(in),
            EncodedDataCodec.readStringMap(in),
            messagingSendRequestSerialiser.read(in)
        );
    }

    @Override
    public void write(OutputStream out, PeerMessagingSendRequest value) throws IOException {
        // This order is the wire order (origin, property map, request), and readUnchecked depends
        // on it.
        sessionIdSerialiser.write(out, value.getOrigin());
        EncodedDataCodec.writeStringMap(out, value.getProperties());
        messagingSendRequestSerialiser.write(out, value.getRequest());
    }
}
