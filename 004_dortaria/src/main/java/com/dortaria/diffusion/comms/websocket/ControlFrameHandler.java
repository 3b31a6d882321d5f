package com.dortaria.diffusion.comms.websocket;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface used by the {@link WebSocketFrameDeserialiser} to monitor for,
 * validate, and handle control frames.
 *
 */
interface ControlFrameHandler {

    /**
     * Handle close frame.
     *
     * @param responseCode response code represented by the close frame
     * @param payloadData payload of the close frame
     */
    void close(int responseCode, ByteBuffer payloadData);

    /**
     * Handle ping frame.
     *
     * @param payloadData payload of the ping frame
     */
    void ping(ByteBuffer payloadData);

    /**
     * Handle pong frame.
     *
     * @param payloadData payload of the pong frame
     */
    void pong(ByteBuffer payloadData);

    /**
     * Default handler: logs each control frame at trace level and does nothing else. A CLOSE frame
     * does not close anything here. doRead uses this handler unless one is supplied through
     * with().
     */
    ControlFrameHandler IGNORE_CONTROL_FRAMES = new ControlFrameHandler() {
        private final Logger log = LoggerFactory.getLogger(ControlFrameHandler.class);

        @Override
        public void close(int responseCode, ByteBuffer payloadData) {
            log.trace("Ignoring CLOSE frame with response code {}", responseCode);
        }

        @Override
        public void ping(ByteBuffer payloadData) {
            log.trace("Ignoring PING frame");
        }

        @Override
        public void pong(ByteBuffer payloadData) {
            log.trace("Ignoring PONG frame");
        }
    };
}
