package com.dortaria.diffusion.io.nio;

import java.nio.ByteBuffer;

/**
 * Allows buffers to be written to a log file just before
 * they are transmitted. Typically useful for debugging
 * issues around protocol and connection management.
 *
 */
public interface NIOBufferLogger {
    /**
     * Log a buffer.
     *
     * @param buffer Buffer to log. The buffer will have its mark set at its
     *               position and its position set at its limit.
     */
    public void logBuffer(ByteBuffer buffer);
}
