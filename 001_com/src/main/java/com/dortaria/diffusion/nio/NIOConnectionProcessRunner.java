package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.ByteBuffer;

/**
 * Main connection processor implementation. Unpacks the buffered messages
 * of a connected connection.
 */
public final class NIOConnectionProcessRunner extends NIOConnectionRunner {

    private BufferUnpacker theBufferUnpacker;

    /**
     * Constructor.
     *
     * @param connection
     *            the inbound connection (communication from the client)
     * @param channel
     *            the channel to read from
     */
    public NIOConnectionProcessRunner(NIOInboundConnection connection,
        NIOConnectionChannel channel) {
        super(connection, channel);
        // One unpacker per connection, so it can keep state across buffers.
        theBufferUnpacker = new BufferUnpackerImpl(connection);
    }



    @Override
    public final boolean isConnecting() {
        return false;
    }

    @Override
    public final void processBuffer() throws Exception {
        ByteBuffer buffer = getInputBuffer();
        // The channel leaves the buffer in write mode. Flip makes bytes 0 up to the read count
        // readable for the unpacker.
        buffer.flip();
        theBufferUnpacker.unpack(buffer);
    }
}
