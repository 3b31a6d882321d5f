package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Unconstrained}. The constraint has a single instance, so its id
 * alone identifies it and nothing more is written.
 */
@Immutable
final class UnconstrainedSerialiser extends AbstractSerialiser<Unconstrained> {

    @Override
    public void write(OutputStream out, Unconstrained value) {
    }

    @Override
    protected Unconstrained readUnchecked(InputStream in) {
        return Unconstrained.get();
    }
}
