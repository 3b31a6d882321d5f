package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link NoTopic}. The constraint has a single instance, so its id
 * alone identifies it and nothing more is written.
 */
@Immutable
final class NoTopicSerialiser extends AbstractSerialiser<NoTopic> {

    @Override
    public void write(OutputStream out, NoTopic value) {
    }

    @Override
    protected NoTopic readUnchecked(InputStream in) {
        return NoTopic.get();
    }
}
