package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.DeliveryOptions;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common functionality between client message serialisers.
 *
 */
abstract class AbstractDeliveryOptionsSerialiser<T extends DeliveryOptions>
    extends AbstractSerialiser<T> {

    /**
     * Constructor.
     *
     * @param valueType of the object that is to be serialised.  This will
     * be used in checked casts, eg of a message which it can then be
     * assumed is of the correct type.
     */
    AbstractDeliveryOptionsSerialiser(Class<T> valueType) {
        super(valueType);
    }

    /**
     * Final, so subclasses supply only completeWrite. The ack timeout is never written to the
     * stream.
     */
    @Override
    public final void write(OutputStream out, T value)
        throws IOException {

        completeWrite(out, value);
    }

    /**
     * Write the value to the output stream.
     *
     * @param out
     *     OutputStream to write the message to
     * @param value
     *     Message to serialise
     * @exception IOException
     *     on I/O error
     */
    protected abstract void completeWrite(OutputStream out, T value)
        throws IOException;

    @Override
    public final T readUnchecked(InputStream in)
        throws IOException {

        // The timeout is not on the wire, so every value read here gets 0 and isAckRequired() is
        // false. Subclasses receive it only as this parameter.
        final long ackTimeout = 0L;

        return completeRead(in, ackTimeout);
    }

    /**
     * Read from {@code in} creating a new {@code value}.
     *
     * @param in
     *     to read from.
     * @param ackTimeout
     *     of the object to create.
     * @exception IOException
     *     if the value could not be read from {@code in}.
     * @return the new value.
     */
    protected abstract T completeRead(InputStream in, long ackTimeout)
        throws IOException;
}
