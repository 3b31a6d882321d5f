/*
 * Encodes a get-session-locks result as a map through the inherited writeMap and readMap helpers,
 * with encoded strings for keys and the injected lock-details serialiser for values. Each entry's
 * details therefore use the same three-field layout as the single-lock result.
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
 * Protocol 29 serialiser for locks responses.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol29-get-session-locks-result",
    valueType = GetSessionLocksResult.class)
public final class Protocol29GetSessionLocksResultSerialiser
    extends AbstractSerialiser<GetSessionLocksResult> {

    private final Protocol29SessionLockDetailsSerialiser theDetailsSerialiser;

    /**
     * Constructor.
     *
     * @param detailsSerialiser serialiser
     */
    public Protocol29GetSessionLocksResultSerialiser(
        Protocol29SessionLockDetailsSerialiser detailsSerialiser) {

        theDetailsSerialiser = detailsSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionLocksResult result)
        throws IOException {

        // The key and value writers here must pair with the readers in readUnchecked. Changing one
        // side alone breaks decoding.
        writeMap(
            out,
            EncodedDataCodec::writeString,
            theDetailsSerialiser,
            result.getDetails());
    }

    @Override
    protected GetSessionLocksResult readUnchecked(InputStream in)
        throws IOException {

        final Map<String, ClientControl.SessionLockDetails> result =
            readMap(in, EncodedDataCodec::readString, theDetailsSerialiser);
        // The result constructor wraps the decoded map in a read-only view.
        return new GetSessionLocksResult(result);
    }
}
