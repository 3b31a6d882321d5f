/*
 * Server ping message (type byte 0x18) that adds a queue size to the parent's ping data. Locally
 * built messages take the size from the constructor and write it as a decimal string header.
 * Messages read from a buffer get the size from the second fixed header via applyFixedHeaders.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.time.TimeSource;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implementation class for server ping messages.
 *
 */
public final class ServerPingMessageImpl
    extends PingMessageImpl
    implements ServerPingMessage {


    /**
     * Stays 0 unless a constructor or a parsed fixed header sets it.
     */
    private int theQueueSize;


    public ServerPingMessageImpl(
        ByteBuffer buffer,
        TimeSource timeSource) throws MessageException {

        super((byte) 0x18, buffer, timeSource);
    }


    public ServerPingMessageImpl(
        TimeSource timeSource) throws MessageException {

        super((byte) 0x18, timeSource);

        // Set values
        theQueueSize = 0;

        // The header text matches the zero held in the field.
        setHeaders("0");
    }


    public ServerPingMessageImpl(
        long utcMillis,
        int queueSize,
        TimeSource timeSource) throws MessageException {

        super((byte) 0x18, utcMillis, timeSource);

        // Set values
        theQueueSize = queueSize;

        setHeaders(Integer.toString(queueSize));
    }


    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer transformer)
        throws MessageException {

        // The parent handles the first fixed header before the queue size at index 1 is read.
        super.applyFixedHeaders(fixedHeaders, transformer);

        // theQueueSize
        try {
            // Any failure becomes a MessageException, such as a header of "abc" or a list with
            // fewer than two entries.
            theQueueSize =
                Integer.parseInt(fixedHeaders.get(1));
        }
        catch (Throwable t) {
            throw new MessageException("Invalid Ping QueueSize Header", t);
        }
    }


    @Override
    protected final int getNumberOfFixedHeaders() {
        return 2;
    }


    @Override
    public int getQueueSize() {
        return theQueueSize;
    }

    @Override
    public boolean isServerPingMessage() {
        return true;
    }

}
