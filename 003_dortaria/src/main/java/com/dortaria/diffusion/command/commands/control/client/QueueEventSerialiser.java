/*
 * Writes a QueueEvent as its single byte value and reads it back by looking that byte up in a
 * converter built once for the QueueEvent class.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link QueueEvent}.
 */
@Immutable
public final class QueueEventSerialiser extends AbstractSerialiser<QueueEvent> {

    /**
     * The converter is static, so every instance of this serialiser shares it.
     */
    private static final EncodedEnum.Converter<Byte, QueueEvent> CONVERTER =
        EncodedEnum.Converter.forClass(QueueEvent.class);

    /**
     * Constructor.
     */
    public QueueEventSerialiser() {
        super(QueueEvent.class);
    }

    @Override
    public void write(OutputStream out, QueueEvent value) throws IOException {
        EncodedDataCodec.writeByte(out, value.getValue());
    }

    @Override
    public QueueEvent readUnchecked(InputStream in) throws IOException {
        // The byte read here is the same value getValue() produced in write, and it is looked up
        // in the shared converter.
        return CONVERTER.get(EncodedDataCodec.readByte(in));
    }
}
