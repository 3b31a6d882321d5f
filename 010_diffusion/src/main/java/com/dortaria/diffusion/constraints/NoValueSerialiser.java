package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link NoValueConstraint}. The constraint has a single instance, so its id
 * alone identifies it and nothing more is written.
 */
@Immutable
final class NoValueSerialiser extends AbstractSerialiser<NoValueConstraint> {

    @Override
    public void write(OutputStream out, NoValueConstraint value) {
    }

    @Override
    protected NoValueConstraint readUnchecked(InputStream in) {
        return NoValueConstraint.get();
    }
}
