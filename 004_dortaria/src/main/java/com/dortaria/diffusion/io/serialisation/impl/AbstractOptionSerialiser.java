package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Option;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser} for options.
 *
 */
@Immutable
public abstract class AbstractOptionSerialiser<V, T extends Option<V>> extends AbstractSerialiser<T> {
    /**
     * Encodes only the contained value; the presence byte is written and read by this class.
     */
    private final Serialiser<V> valueSerialiser;

    /**
     * Constructor.
     *
     * @param optionType the option type.
     * @param valueSerialiser serialiser for the option's value.
     */
    protected AbstractOptionSerialiser(
        Class<T> optionType,
        Serialiser<V> valueSerialiser) {

        super(optionType);
        this.valueSerialiser = valueSerialiser;
    }

    /**
     * The value must not be null, because dispatching on some or none calls a method on it.
     */
    @Override
    public final void write(final OutputStream out, T value) throws IOException {
        // Writes a 1 followed by the value for some, a 0 for none.
        value
            .accept(new Option.IOVisitor<V>() {
                @Override
                public void some(V t) throws IOException {
                    EncodedDataCodec.writeByte(out, (byte) 1);
                    valueSerialiser.write(out, t);
                }

                @Override
                public void none() throws IOException {
                    EncodedDataCodec.writeByte(out, (byte) 0);
                }
            });
    }

    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        // Only 0 means none; any other byte is taken as some, although write only ever emits 1.
        final byte discriminator = EncodedDataCodec.readByte(in);

        if (discriminator == 0) {
            return none();
        } else {
            final V v = valueSerialiser.read(in);

            // The stream is passed on so a subclass can read any further fields that follow the
            // value.
            return some(v, in);
        }
    }

    /**
     * Create an option holding a value.
     *
     * @param value the value of the option.
     * @param in the input stream containing the rest of the message.
     * @return the option.
     */
    protected abstract T some(final V value, InputStream in) throws IOException;

    /**
     * Create an option holding no value.
     *
     * @return the option.
     */
    protected abstract T none();
}
