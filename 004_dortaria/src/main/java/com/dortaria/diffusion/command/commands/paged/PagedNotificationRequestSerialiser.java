/*
 * Encodes and decodes a PagedNotificationRequest as a one-byte option (0 register, 1 deregister)
 * followed by the topic path string. readUnchecked reads both fields before acting on the option,
 * mirroring the order used in write. The serialiser holds no state of its own.
 */
package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A toolbox class to serialise {@link PagedNotificationRequest}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "paged-notification-request",
    valueType = PagedNotificationRequest.class
)
public final class PagedNotificationRequestSerialiser extends AbstractSerialiser<PagedNotificationRequest> {

    /** Constructor. */
    public PagedNotificationRequestSerialiser() {
        super(PagedNotificationRequest.class);
    }

    @Override
    public void write(OutputStream out, PagedNotificationRequest request) throws IOException {
        switch (request.getType()) {

        case REGISTER:
            EncodedDataCodec.writeByte(out, (byte) 0);
            break;

        case DEREGISTER:
            EncodedDataCodec.writeByte(out, (byte) 1);
            break;

        default:
            throw new AssertionError("Invalid event type " + request.getType());
        }

        // The topic path follows the option byte here, the reverse of the event encoding, where
        // the path comes before its option byte.
        EncodedDataCodec.writeString(out, request.getTopic());
    }

    @Override
    public PagedNotificationRequest readUnchecked(InputStream in) throws IOException {
        byte option = EncodedDataCodec.readByte(in);
        // The path is read before the option is checked, so for an unknown option both fields have
        // already been consumed when the IOException is thrown.
        String topicPath = EncodedDataCodec.readString(in);
        switch(option) {
        case 0:
            return PagedNotificationRequest.createRegister(topicPath);
        case 1:
            return PagedNotificationRequest.createDeregister(topicPath);
        default:
            throw new IOException("Invalid option " + option);
        }
    }

}
