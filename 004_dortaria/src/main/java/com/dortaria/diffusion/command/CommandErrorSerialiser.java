/*
 * Reads and writes a CommandError as its context string followed by the 32-bit code of its type,
 * using EncodedDataCodec. Read order must match write order.
 */
package com.dortaria.diffusion.command;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link CommandError}.
 */
@Immutable
@CommandSerialiser(spec = "command-error", valueType = CommandError.class)
public final class CommandErrorSerialiser extends AbstractSerialiser<CommandError> {

	private static final EncodedEnum.Converter<Integer, CommandError.ErrorType> CONVERTER
			= EncodedEnum.Converter.forClass(CommandError.ErrorType.class);

	public CommandErrorSerialiser() {
		super(CommandError.class);
	}

	@Override
	public CommandError readUnchecked(InputStream in) throws IOException {
		final String message = EncodedDataCodec.readString(in);
		// The converter maps the code back to its ErrorType. The error is rebuilt directly rather
		// than through create(type), so the decoded context is kept as sent.
		final CommandError.ErrorType type = CONVERTER.get(EncodedDataCodec.readInt32(in));
		return new CommandError(type, message);
	}

	@Override
	public void write(OutputStream out, CommandError value) throws IOException {
		EncodedDataCodec.writeString(out, value.getContextMessage());
		EncodedDataCodec.writeInt32(out, value.getType().getValue());
	}
}
