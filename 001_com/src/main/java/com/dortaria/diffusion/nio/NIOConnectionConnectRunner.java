package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.ByteBuffer;

/**
 * Initial connection processor.
 */
public final class NIOConnectionConnectRunner extends NIOConnectionRunner {

    /**
     * Constructor.
     *
     * @param connection
     *            the connection
     * @param channel
     *            channel to read
     * @throws ConnectionException
     *             failure to set up the connection
     */
    public NIOConnectionConnectRunner(NIOConnection connection,
        NIOConnectionChannel channel) throws ConnectionException {
        super(connection, channel);

        // The acceptor learns of the connection as soon as this runner is built, before any
        // handshake byte is read.
        connection.getAcceptor().addConnectingConnection(connection);
    }

    @Override
    public final boolean isConnecting() {
        return true;
    }

    @Override
    public final void processBuffer() throws Exception {

        ByteBuffer buffer = getInputBuffer();

        // The buffer is still in write mode, so position is the number of bytes read so far.
        int position = buffer.position();

        // With four bytes or fewer there is nothing to scan yet; the bytes stay put and the next
        // read appends to them.
        if (position > 3) {

            // Check for 0 terminator
            buffer.position(4);
            // The scan starts at index 4. If no zero byte turns up, position ends back at its old
            // value, so the next read appends. For example, with 10 bytes read, indices 4 to 9 are
            // checked.
            while ((buffer.position()) < position) {
                if (buffer.get() == (byte) 0) {
                    int handshakeEnd = buffer.position();
                    // Flip limits the buffer to the bytes up to and including the zero byte, which
                    // accept then reads from index 0.
                    buffer.flip();

                    NIOInboundConnection connection = (NIOInboundConnection) getConnection();
                    connection.accept();
                    // Bytes after the terminator are messages sent with the handshake: they move to
                    // the front, in write mode, and the runner that accept set reads them now.
                    buffer.limit(position);
                    buffer.position(handshakeEnd);
                    buffer.compact();
                    if (buffer.position() > 0) {
                        connection.processInitialBuffer();
                    }
                    break;
                }
            }
        }
    }
}
