package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.io.message.ChannelMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for logging Message objects.
 */
public final class MessageLogger {

  /**
   * The LOG.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MessageLogger.class);

  /**
   * Whether message data logging is enabled in the configuration.
   */
  private static final boolean thisIsLoggingMessageData = ConfigManager.getConfig().getLogging().isLoggingMessageData();

  /**
   * Logs messages.
   *
   * @param logPrefix the prefix to log
   * @param messagesDequeued the messages read as part of a message dequeue operation
   */
  public static void logMessages(String logPrefix, List<ChannelMessage> messagesDequeued) {
    // The flag is read once when the class loads, so later configuration changes have no effect.
    // When it is off, nothing is logged even at debug level.
    if (!thisIsLoggingMessageData) {
      return;
    }

    if (LOG.isDebugEnabled()) {
      StringBuilder messagesString = new StringBuilder(1024);
      for (ChannelMessage message : messagesDequeued) {
        // The flag is always true at this point, so each message is formatted with its data.
        messagesString.append(message.logMessage(thisIsLoggingMessageData));
      }
      LOG.debug("{} ({}) {}", logPrefix, messagesDequeued.size(), messagesString.toString());
    }
  }

  /**
   * Returns true if the Message logger is enabled.
   *
   * @return true if the Message logger is enabled otherwise false
   */
  public static boolean isEnabled() {
    return thisIsLoggingMessageData;
  }
}
