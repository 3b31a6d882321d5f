/*
 * Encodes the result of a get-session-locks request as a map from string key to lock details and
 * decodes it back. Each details value goes to the Protocol29 details serialiser supplied at
 * construction. Both directions use the codec's generic map helpers with matching key and value
 * handlers, giving the layout in the table: a count followed by key and details pairs.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link GetSessionLocksResult} serialisers.
 *
 * <table border="1">
 * <caption>Message layout</caption>
 * <thead><tr><th>Description</th><th>Type</th><th>Conditions</th>
 * <th>Notes</th></tr></thead>
 * <tbody>
 * <tr><td>Details count</td><td>{@link Integer int32}</td><td></td><td></td></tr>
 * <tr><td>Key</td><td>{@link String}</td><td></td><td></td></tr>
 * <tr><td>Details</td><td>{@link Protocol29SessionLockDetailsSerialiser details}</td>
 * <td></td><td></td></tr>
 * <tr><td>&hellip;</td><td>&hellip;</td><td>&hellip;</td><td></td></tr>
 * </tbody>
 * </table>
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol29-get-session-locks-result",
    valueType = GetSessionLocksResult.class)
public final class Protocol29GetSessionLocksResultSerialiser
        extends AbstractSerialiser<GetSessionLocksResult> {
    /**
     * Handles every map value in both directions; keys use the codec's plain string methods
     * instead.
     */
    private final Protocol29SessionLockDetailsSerialiser theDetailsSerialiser;

    /**
     * Constructor.
     *
     * @param detailsSerialiser            serialiser for {@link com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionLockDetails SessionLockDetails}
     */
    public Protocol29GetSessionLocksResultSerialiser(Protocol29SessionLockDetailsSerialiser detailsSerialiser) {
        theDetailsSerialiser = detailsSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionLocksResult result) throws IOException {
        // The key and value handlers passed here must correspond to those given to readMap below,
        // or the entries would be misread.
        EncodedDataCodec.writeMap(out,
            EncodedDataCodec::writeString,
            theDetailsSerialiser, result . getDetails());
    }

    @Override
    protected GetSessionLocksResult readUnchecked(InputStream in) throws IOException {
        // The declared map type fixes the values to ClientControl.SessionLockDetails, which is
        // what the details serialiser produces.
        Map<String, ClientControl.SessionLockDetails> result = EncodedDataCodec.readMap(in,
            EncodedDataCodec::readString,
            theDetailsSerialiser);
        // The decoded map is handed unchanged to GetSessionLocksResult.
        return new GetSessionLocksResult(result);
    }
}
