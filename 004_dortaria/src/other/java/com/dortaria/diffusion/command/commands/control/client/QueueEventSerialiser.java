/*
 * Writes a queue event as the single byte held by the enum constant. It reads the event back by
 * looking that byte up in a converter built for the enum.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link QueueEvent}s
 *
 */
@Immutable
@CommandSerialiser(
    spec = "queue-event",
    valueType = QueueEvent.class)
public final class QueueEventSerialiser extends AbstractSerialiser<QueueEvent> {

    /**
     * Looks up QueueEvent constants by their byte value. It is built once and shared by every
     * instance of this serialiser.
     */
    private static final EncodedEnum.Converter<Byte, QueueEvent> CONVERTER = EncodedEnum.Converter.forClass(QueueEvent.class);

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
        return CONVERTER.get(EncodedDataCodec.readByte(in));
    }

}
