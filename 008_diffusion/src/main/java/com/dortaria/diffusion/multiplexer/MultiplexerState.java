package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

/**
 * Interface implemented to expose the multiplexer for internal use.
 */
@MultiplexerOnly
public interface MultiplexerState {
    /**
     * Register a multiplexer client.
     *
     * @param client client
     * @return the identity value to assign the client
     */
    int register(MultiplexerClientState client);

    /**
     * Unregister a client from the multiplexer.
     *
     * @param id the client id
     */
    void unregister(int id);

    /**
     * Queue a client for processing.
     *
     * @param client client to queue
     */
    void queueForProcessing(MultiplexerClientState client);

    /**
     * Reserve a client for dedicated processing by the calling thread.
     * <p>
     * A reserved client is completely owned for processing by the calling
     * thread until it is no longer determined to require processing.
     *
     * @return return time to indicate another processing attempt is necessary,
     * -1 if there are no clients to process
     */
    long processClient();

    /**
     * Reserve a client for processing, if available. Otherwise wait until a
     * client is ready to process or a certain period of time has elapsed.
     *
     * @param parkTime park time
     * @param now current time
     * @return return time to indicate another processing attempt is necessary,
     * -1 if there are no clients to process
     */
    long processClientsOrPark(long parkTime, long now);

    /**
     * @return byte buffer pool
     */
    ByteBufferPool getByteBufferPool();

    /**
     * @return the byte buffer pool, as a pool of direct buffers
     */
    DirectByteBufferPool getDirectByteBufferPool();

    /**
     * Trim the recovery buffer after the specified time.
     *
     * @param time the time allowed for the recovery buffer on the client
     * @param client the client requesting recovery trim
     */
    void trimRecoveryBufferAfter(int time, MultiplexerClientState client);

    /**
     * @return the longest recovery time we have previously been asked for
     */
    int getMaximumRecoveryTrimTime();

    /**
     * @return the most recent time the multiplexer was aware of
     */
    long getLastTime();
}
