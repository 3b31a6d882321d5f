package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises an Integer response, for clients whose protocol has no response. Nothing is written and nothing is read: read always
 * returns null.
 */
@Immutable
@CommandSerialiser(spec = "null-integer", valueType = Integer.class)
public final class NullIntegerSerialiser extends AbstractSerialiser<Integer> {

    @Override
    public void write(OutputStream out, Integer value) throws IOException {
    }

    @Override
    protected Integer readUnchecked(InputStream in) throws IOException {
        return null;
    }
}
