package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.websocket.AbstractWebSocketFrameCodec;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.IntFunction;

/**
 * Handles partial frames and buffers that contain multiple frames.
 *
 */
@InboundThreadOnly
public final class MQTTWebSocketFrameCodec extends
    AbstractWebSocketFrameCodec<ReadControl, MQTTMessage, IOException> {

    private ByteBuffer residue;

    /**
     * Constructor.
     *
     * @param delegate to receive the payload of each frame
     */
    public MQTTWebSocketFrameCodec(AbstractWebSocketFrameCodec.Delegate<ReadControl, IOException> delegate) {
        super(delegate, Integer.MAX_VALUE, false);
    }

    /**
     * Reads frames from the buffer until it is exhausted or a frame does not
     * complete.
     *
     * @param in socket data
     * @param closeFrameHandler delegate to handle a Close frame
     * @return complete if all frames were read, otherwise the result of the
     *         first frame that did not complete
     * @throws IOException if anything unexpected happens
     */
    public ReadControl readFrames(
        ByteBuffer in,
        IntFunction<ReadControl> closeFrameHandler) throws IOException {

        // Stops at the first result other than complete, leaving the unread bytes in the input for
        // the caller.
        while (in.hasRemaining()) {
            final ReadControl result = readFrame(in, closeFrameHandler);
            if (result != READ_CONTROL.complete()) {
                return result;
            }
        }

        return READ_CONTROL.complete();
    }

    /**
     * Discarded frames count as complete, so readFrames carries on with the next frame.
     */
    @Override
    protected ReadControl discarded() {
        return READ_CONTROL.complete();
    }

    @Override
    protected ReadControl insufficientData() {
        return READ_CONTROL.partial();
    }

    @Override
    protected void writeMessage(
        ByteBuffer buffer,
        MQTTMessage message,
        ConnectionInfo connectionInfo) {

        message.mqttWrite(buffer);
    }

    @Override
    protected ReadControl callDelegate(
        ByteBuffer payload,
        int overhead) throws IOException {

        // Bytes of an MQTT packet left from earlier frames are placed before this payload, so the
        // delegate sees one contiguous packet even when it spans several frames.
        final ByteBuffer buffer = prependResidue(payload);
        ReadControl result = super.callDelegate(buffer, overhead);
        // Only a partial result keeps the residue. Any other result drops it.
        if (result == insufficientData()) {
            storeResidue(buffer);
        } else {
            residue = null;
        }

        return result;
    }

    private void storeResidue(ByteBuffer delegateResult) {
        delegateResult.flip();
        if (residue == null) {
            // At least 512 bytes are allocated so that small fragments do not force a reallocation
            // on the next frame.
            residue = ByteBuffer.allocate(Math.max(delegateResult.remaining(), 512));
            residue.put(delegateResult).flip();
        } else {
            // Once residue exists, prependResidue always returned residue itself, so there is
            // nothing to copy.
            assert delegateResult == residue;
        }
    }

    private ByteBuffer prependResidue(ByteBuffer payload) {
        if (residue == null) {
            return payload;
        }

        // Example: with capacity 512 and limit 300, a 200-byte payload is appended in place. A
        // 250-byte payload instead gets a new buffer of max(300 + 250, 1024) = 1024.
        if (residue.capacity() - residue.limit() >= payload.remaining()) {
            // Enough capacity to append and share
            residue.position(residue.limit()).limit(residue.capacity());
        } else {
            // Allocate a larger buffer
            ByteBuffer larger = ByteBuffer.allocate(Math.max(
                residue.remaining() + payload.remaining(),
                residue.capacity() << 1));
            larger.put(residue);
            residue = larger;
        }

        residue.put(payload);
        // After flipping, the delegate reads from the start of the residue through the appended
        // payload.
        residue.flip();
        return residue;
    }
}
