package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Port abstraction supporting channel based network communication.
 *
 *
 */
public interface WritableNetworkChannel extends NonBlockingWritableNetworkChannel, ByteSink {

    /**
     * @return the address of the remote peer, or null if not connected
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Interface for receiving write notifications.
     */
    @MultiplexerOnly
    interface WriteResult {

        /**
         * Complete callback.
         *
         * @param bytesWritten to channel
         */
        void onComplete(int bytesWritten);

        /**
         * Failure callback.
         *
         * @param ex is reason
         */
        void onError(IOException ex);

    }

}
