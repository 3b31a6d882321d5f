package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.ByteBuffer;

/**
 * Websocket processor.
 */
public final class WSConnectionRunner extends NIOConnectionRunner {

    private final NIOInboundConnection theConnection;

    /**
     * Constructor.
     *
     * @param connection the connection.
     * @param channel the channel of the connection.
     */
    public WSConnectionRunner(NIOInboundConnection connection, NIOConnectionChannel channel) {
        super(connection, channel);

        theConnection = connection;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public void processBuffer() throws Exception {
        ByteBuffer buffer = getInputBuffer();
        buffer.flip();

        boolean hasFinished = false;

        do {

            // 0 stands for "not found", so a 0xff at index 0 counts as no separator either.
            int seperatorIndex = 0;

            // find 0xff or run out of buffer
            for (int i = 0; i < buffer.limit(); i++) {
                if (buffer.get(i) == (byte) 0xff) {
                    seperatorIndex = i;
                    break;
                }
            }

            // we couldn't find 0xff in the whole buffer
            if (seperatorIndex == 0) {

                // With no separator, the buffer goes back to write mode after the existing bytes,
                // so the next read adds to the partial frame.
                buffer.position(buffer.limit());
                buffer.limit(buffer.capacity());

                return;
            } else {

                // The frame is taken to start with one marker byte at index 0. For example, with
                // bytes 00 'a' 'b' ff the separator is at 3 and the payload is 2 bytes.
                byte[] bytes = new byte[seperatorIndex - 1];

                buffer.position(1);
                buffer.get(bytes);
                // Skips the 0xff separator so that only the bytes after this frame remain.
                buffer.get();

                theConnection.handleBufferMessage(ByteBuffer.wrap(bytes));

                // where the position is equal to where the buffer finishes
                if (!buffer.hasRemaining()) {
                    hasFinished = true;
                    buffer.clear();
                } else {
                    // compact moves the remaining bytes to index 0 and flip makes them readable,
                    // so the next pass scans from index 0 again.
                    buffer.compact();
                    buffer.flip();
                }
            }
        } while (!hasFinished);
    }
}
