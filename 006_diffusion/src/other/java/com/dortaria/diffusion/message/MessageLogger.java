/*
 * Builds one debug log entry for a batch of ChannelMessages. It logs only when message-data
 * logging is configured and debug is enabled. The configuration flag is read once when the class
 * loads.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.io.message.ChannelMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for logging the messages to a logger
 *
 */
public final class MessageLogger {

    private static final Logger LOG = LoggerFactory.getLogger(MessageLogger.class);

    /**
     * This is fixed when the class loads, so later configuration changes are not seen.
     */
    private static final boolean thisIsLoggingMessageData = ConfigManager.getConfig().getLogging()
                                                               .isLoggingMessageData();

    public static void logMessages(String prefixString,
                                   List<ChannelMessage> messagesDequeued)
    {
        // Returning here skips building text and calling logMessage on each message.
        if (!MessageLogger.isEnabled()) {
            return;
        }
        StringBuilder string = new StringBuilder(1024);
        for (final ChannelMessage message : messagesDequeued) {
            // The flag is always true at this point, because isEnabled required it.
            string.append(message.logMessage(thisIsLoggingMessageData));
        }

        if (LOG.isDebugEnabled()) {
            // Three messages produce "prefix (3)" followed by their concatenated text.
            LOG.debug("{} ({}) {}", prefixString, messagesDequeued.size(), string.toString());
        }
    }

    public static boolean isEnabled()
    {
        return thisIsLoggingMessageData && LOG.isDebugEnabled();
    }

}
