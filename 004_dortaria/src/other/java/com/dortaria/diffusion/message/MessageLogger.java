package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.config.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of messages is extremely performance sensitive. To maximise the
 * performance the format of the messages to be logged is chosen when the log
 * calls are made, using the current logging level and configuration from the
 * {@link ConfigManager}.
 */
public final class MessageLogger {
    private static final Logger LOG = LoggerFactory.getLogger(MessageLogger.class);
    /** Initial size for the StringBuilder. */
    private static final int INITIAL_BUFFER_SIZE = 1024;
    /** Maximum size for the StringBuilder. */
    private static final int MAXIMUM_BUFFER_SIZE = 1024 * 1024;
    /** Maintain a separate StringBuilder per thread. */
    private static final ThreadLocal<StringBuilder> STRING_BUILDER_THREAD_LOCAL =
        new ThreadLocal<StringBuilder>() {
            @Override
            protected StringBuilder initialValue() {
                return new StringBuilder(INITIAL_BUFFER_SIZE);
            }
        };
    /** True if {@link ConfigManager#getConfig()} is logging message data. */
    private static final boolean thisIsLoggingMessageData =
        ConfigManager.getConfig().isLoggingMessageData();

    /**
     * @return true if logging enabled
     */
    private static boolean isEnabled() {
        // Needs both the message data setting and DEBUG level for this logger.
        return thisIsLoggingMessageData && LOG.isDebugEnabled();
    }

    /**
     * Constructs a human readable summary of the message, in full if logging
     * enabled.
     *
     * @param message
     *            The message to construct.
     * @return The string.
     */
    public static String messageToString(InternalMessage message) {
        // The full description is built only when logging is enabled. Otherwise the short form is
        // used.
        return message.describeMessage(isEnabled());
    }

    /**
     * Appends the message to the thread local string buffer if logging enabled.
     *
     * @param message
     *            The message to append.
     */
    public static void appendMessage(InternalMessage message) {
        if (isEnabled()) {
            // Builds up in this thread's builder until logMessages writes it and clears it.
            STRING_BUILDER_THREAD_LOCAL.get().append(message.describeMessage(true));
        }
    }

    /**
     * Construct a log string for a given descriptive context. If the string
     * builder has increased above the maximum size it will be discarded.
     *
     * @param context
     *            A descriptive string.
     * @param numberOfMessages The number of messages that will be logged.
     */
    public static void logMessages(Object context, int numberOfMessages) {
        if (isEnabled()) {
            StringBuilder sb = STRING_BUILDER_THREAD_LOCAL.get();
            LOG.debug("{} writing {}: {}", context, numberOfMessages, sb);
            // A builder grown past 1 MiB is dropped so the thread does not keep it. The next get
            // creates a new one with capacity 1024.
            if (sb.capacity() > MAXIMUM_BUFFER_SIZE) {
                STRING_BUILDER_THREAD_LOCAL.remove();
            }
            else {
                sb.setLength(0);
            }
        }
    }
}
