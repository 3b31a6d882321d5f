/*
 * Handles the Void type by using no bytes at all: write emits nothing, and read consumes nothing
 * and returns null.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for nulls.
 *
 */
@Immutable
@CommandSerialiser(spec = "void", valueType = Void.class)
public final class NullSerialiser extends AbstractSerialiser<Void> {

    /**
     * Constructor.
     */
    public NullSerialiser() {
        super(Void.class);
    }

    @Override
    public void write(OutputStream out, Void _null) throws IOException {
        // Nothing is written for a null value
    }

    @Override
    public Void readUnchecked(InputStream in) throws IOException {
        // Reads nothing, so the next value is read from the same stream position.
        return null;
    }
}
