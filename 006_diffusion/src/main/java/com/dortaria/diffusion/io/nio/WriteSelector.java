package com.dortaria.diffusion.io.nio;

import java.nio.channels.SocketChannel;

/**
 * Interface for a write selector.
 *
 */
public interface WriteSelector {
    /**
     * Gets how busy this selector is in terms of number of open keys.
     *
     * @return the current key-count.
     */
    int getLoad();

    /**
     * Request a selector and callbacks such that
     * <ol>
     * <li>{@link WriteSelectorCallbacks#notifyReady()} will be called by the
     * selector thread if the channel is ready to be written;
     * <li>{@link WriteSelectorCallbacks#notifyTimeout()} will be called by the
     * selector thread if the channel has been waiting longer than the maximum
     * wait time;
     * <li>otherwise {@link WriteSelectorCallbacks#notifyFail(Exception)} will
     * be called.
     * </ol>
     * @param channel the channel
     * @param timeoutDeadline The timeout deadline.
     * @param callbacks the callback interface implementation
     */
    void requestNotifyOnWrite(
            SocketChannel channel,
            long timeoutDeadline,
            WriteSelectorCallbacks callbacks);

    /**
     * Callbacks for the write selector.
     *
     */
    interface WriteSelectorCallbacks {
        /**
         * The channel is ready to be written to.
         */
        void notifyReady();

        /**
         * The channel has been waiting too long to be written to.
         */
        void notifyTimeout();

        /**
         * Something else happened.
         * @param exception the exception.
         */
        void notifyFail(Exception exception);
    }
}
