/*
 * Writes a CommandError as a single encoded string holding its message, and reads it back the same
 * way.
 */
package com.dortaria.diffusion.command;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CommandError}.
 */
@Immutable
public final class CommandErrorSerialiser extends AbstractSerialiser<CommandError> {

    /**
     * Constructor.
     */
    public CommandErrorSerialiser() {
        super(CommandError.class);
    }

    @Override
    public CommandError readUnchecked(InputStream in) throws IOException {
        String message = EncodedDataCodec.readString(in);
        // The package-private constructor is used instead of create, so the received text is kept
        // exactly as sent and is not treated again as a pattern with placeholders or an id
        // delimiter.
        return new CommandError(message);
    }

    @Override
    public void write(OutputStream out, CommandError value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMessage());
    }
}
