package com.dortaria.diffusion.message;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log messages for debugging.
 *
 */
public final class MessageLogger  {

    private static final Logger LOG = LoggerFactory.getLogger(MessageLogger.class);
    private static final int INITIAL_BUFFER_SIZE = 1024;
    private static final int MAXIMUM_BUFFER_SIZE = 1024 * 1024;
    /**
     * Each thread fills its own builder between appendMessage and logMessages, so no locking is
     * needed, and the builder is reused from one batch to the next.
     */
    private static final FastThreadLocal<StringBuilder> STRING_BUILDER_THREAD_LOCAL =
        FastThreadLocal.withInitial(() -> new StringBuilder(INITIAL_BUFFER_SIZE));

    private MessageLogger() {
    }

    /**
     * Appends messages to a string buffer if messages are logged at debug.
     *
     * @param message the message to log
     */
    public static void appendMessage(Message message) {
        // When debug is off nothing is appended, so logMessages has nothing to clear either.
        if (LOG.isDebugEnabled()) {
            STRING_BUILDER_THREAD_LOCAL.get().append('\n').append(message.toString());
        }
    }

    /**
     * Logs the message written at debug and clears the buffer.
     *
     * @param context the context object to write into the log.
     * @param numberOfMessages the number of messages written
     */
    public static void logMessages(Object context, int numberOfMessages) {
        if (LOG.isDebugEnabled()) {
            final StringBuilder sb = STRING_BUILDER_THREAD_LOCAL.get();
            LOG.debug("{} writing {}: {}", context, numberOfMessages, sb);
            // Do not keep thread space if the buffer grew too large
            if (sb.capacity() > MAXIMUM_BUFFER_SIZE) {
                // The next get() creates a fresh 1024-char builder, so one large batch does not
                // hold more than 1 MB per thread.
                STRING_BUILDER_THREAD_LOCAL.remove();
            } else {
                sb.setLength(0);
            }
        }
    }

}
