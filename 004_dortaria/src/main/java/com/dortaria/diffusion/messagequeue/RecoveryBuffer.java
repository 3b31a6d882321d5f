package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.utils.function.Consumer;

/**
 * Defines the behaviour required from a recovery buffer.
 */
public interface RecoveryBuffer {
    /** No-op implementation for use when recovery has not been enabled. */
    static final RecoveryBuffer EMPTY_RECOVERY_BUFFER = new RecoveryBuffer() {
        // Discards every message, so size() is always 0.
        @Override
        public void put(Message message) {
            // ignored
        }

        @Override
        public boolean recover(int position, Consumer<Message> sendFunction) {
            // Nothing is stored, so only a recovery of zero messages can succeed.
            return position == 0;
        }

        @Override
        public boolean canRecover(int position) {
            return position == 0;
        }

        @Override
        public void clear() {
            // no-op.
        }

        @Override
        public boolean markTime(long timestamp) {
            // Never asks the caller to schedule a flush.
            return false;
        }

        @Override
        public boolean flush(long timestamp) {
            return false;
        }

        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * Record a message in the buffer.
     *
     * @param message The message to record.
     */
    void put(Message message);

    /**
     * Recover the specified number of messages.
     *
     * @param position     the position to move back to in terms of messages
     * @param sendFunction the function to send a message
     * @return true if the recovery will be performed, false otherwise
     */
    boolean recover(int position, Consumer<Message> sendFunction);

    /**
     * @param position the number of the most recent messages to recover
     * @return true if {@link #recover} would succeed for the position
     */
    boolean canRecover(int position);

    /**
     * Clear recovery buffer.
     */
    void clear();

    /**
     * Mark the current head of the buffer, with the given timestamp.
     *
     * @param timestamp associate this timestamp with the current buffer head
     * @return true if the caller needs to call {@link #flush(long)} after some delay.
     * @see #flush(long)
     */
    boolean markTime(long timestamp);

    /**
     * Flush all but one of the current brackets with timestamps &lt;= {@code old}, keeping the one with
     * latest timestamp &lt;= {@code old}.
     *
     * @param old - the oldest time to admit
     * @return true if the caller needs to call {@link #flush(long)} after some delay.
     */
    boolean flush(long old);

    /**
     * Get the number of messages in the recovery buffer.
     *
     * @return The size of the recovery buffer.
     */
    int size();
}
