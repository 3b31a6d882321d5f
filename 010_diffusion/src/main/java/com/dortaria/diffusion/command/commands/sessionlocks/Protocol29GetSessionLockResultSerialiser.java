/*
 * Encodes a get-session-lock result as one presence byte, followed by the lock details when they
 * are present, written with the injected details serialiser. Reading takes the same byte and
 * decodes details only when it is non-zero.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Protocol 29 serialiser for Lock responses.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol29-get-session-lock-result",
    valueType = GetSessionLockResult.class)
public final class Protocol29GetSessionLockResultSerialiser
    extends AbstractSerialiser<GetSessionLockResult> {

    private final Protocol29SessionLockDetailsSerialiser theDetailsSerialiser;

    /**
     * Constructor.
     *
     * @param detailsSerialiser serialiser
     */
    public Protocol29GetSessionLockResultSerialiser(
        Protocol29SessionLockDetailsSerialiser detailsSerialiser) {

        theDetailsSerialiser = detailsSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionLockResult result)
        throws IOException {

        // The check compares by identity, so only the shared NONE constant is written as absent.
        // Any other instance, even one with null details, takes the present branch.
        if (result == GetSessionLockResult.NONE) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            theDetailsSerialiser.write(out, result.getLockDetails());
        }
    }

    @Override
    protected GetSessionLockResult readUnchecked(InputStream in)
        throws IOException {

        final byte option = EncodedDataCodec.readByte(in);
        // Any byte other than 0 counts as present, so 1 and 7 both lead to reading details.
        if (option == 0) {
            return GetSessionLockResult.NONE;
        } else {
            return new GetSessionLockResult(theDetailsSerialiser.read(in));
        }
    }
}
