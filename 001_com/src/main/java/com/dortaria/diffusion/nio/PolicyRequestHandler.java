package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Handles policy requests thereby removing this from the Acceptor
 * and the orchestration of protocol formats. The policy request is cached
 * so it can be written to the socket en-masse.
 */
public class PolicyRequestHandler {

    /**
     * Policy data request tag.
     */
    public static final String POLICY_FILE_REQUEST = "<policy-file-request/>";

    private static final byte[] POLICY_REQUEST = POLICY_FILE_REQUEST.getBytes();

    private ByteBuffer thePolicyBuffer;


    /**
     * Constructs the handler.
     *
     * @param policy
     *            The flash policy request data
     */
    public PolicyRequestHandler(byte[] policy) {
        // The buffer is exactly the size of the policy and flipped, so it is ready to read once at
        // construction.
        thePolicyBuffer = ByteBuffer.allocate(policy.length);
        thePolicyBuffer.put(policy);
        thePolicyBuffer.flip();
    }


    /**
     * Indicates whether a ByteBuffer represents a policy request.
     * <p>
     * Only the first byte is checked, so this also matches when only
     * <b>some</b> of the payload has arrived.
     *
     * @param buffer
     *            The buffer to check
     * @return TRUE if it is a policy request; FALSE otherwise.
     */
    public static boolean isPolicyRequestBuffer(final ByteBuffer buffer) {
        // This is an absolute get, so the position does not move. It compares only the first byte
        // of the request tag, '<'. An empty buffer (limit 0) throws.
        return buffer.get(0) == POLICY_REQUEST[0];
    }

    /**
     * Writes the flash policy.
     *
     * @param channel
     *            the channel on which to write
     *
     * @throws ConnectionException
     *             on a failure to write
     */
    public synchronized void writePolicy(final NIOConnectionChannel channel) throws ConnectionException {
        try {
            // The cached buffer is shared by all writes, so it is rewound to the start each time.
            thePolicyBuffer.rewind();
            SocketChannel socketChannel = channel.getSocketChannel();
            InternalOutputWriter.writeBuffer(thePolicyBuffer, socketChannel);
            // The socket is closed straight after the policy is written, so no further data is
            // sent on this connection.
            socketChannel.close();
        } catch (Throwable t) {
            throw new ConnectionException("Unable to write policy", t);
        }
    }
}
