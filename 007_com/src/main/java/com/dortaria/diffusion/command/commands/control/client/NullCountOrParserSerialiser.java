package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises a CountOrParserErrors response, for clients whose protocol has no response. Nothing is written and nothing is read: read always
 * returns null.
 */
@Immutable
@CommandSerialiser(spec = "null-count-or-parser-errors", valueType = CountOrParserErrors.class)
public final class NullCountOrParserSerialiser extends AbstractSerialiser<CountOrParserErrors> {

    @Override
    public void write(OutputStream out, CountOrParserErrors value) throws IOException {
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        return null;
    }
}
