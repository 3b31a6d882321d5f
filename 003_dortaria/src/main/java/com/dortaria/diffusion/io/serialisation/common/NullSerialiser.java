package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serializes null values. Nothing is written and nothing is read.
 *
 */
@Immutable
public final class NullSerialiser extends AbstractSerialiser<Void> {
    /**
     * Registered under Void.class, so a Void value takes zero bytes on the wire and read always
     * returns null.
     */
    public NullSerialiser() {
        super(Void.class);
    }

    @Override
    public void write(OutputStream out, Void value) throws IOException {
        // Nothing to write
    }

    @Override
    public Void readUnchecked(InputStream in) throws IOException {
        // Nothing to read
        return null;
    }
}
