package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.nio.WriteSelector;
import com.dortaria.diffusion.io.nio.WriteSelectorsManager;
import com.dortaria.diffusion.multiplexer.events.PartialRetryEvent;

import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for managing any interactions between a Multiplexer client and
 * the write selectors mechanism.
 * 
 */
public final class MultiplexerClientWriteSelectorHelper {

  private static final Logger LOG =
      LoggerFactory.getLogger(MultiplexerClientWriteSelectorHelper.class);

  private MultiplexerClientWriteSelectorHelper() {
    // no instances.
  }

  /**
   * The config object is captured once, and the write-selector timeout is read from it on every
   * call.
   */
  private static final RootConfig CONFIG = ConfigManager.getConfig();

  /**
   * Method that encapulates the necessary gobbldegook for registering multiplexers
   * with the write selectors manager and hooking up the correct callbacks to retry
   * messages.
   * 
   * Should only be called when a client has an incompletely sent message that needs
   * to be retried when the write selector notifies a multiplexer.
   * 
   * @param client - The multiplexer client.
   * @param channel - The message channel on which the partial send occured.
   * @param partialResult - The partial publish result.
   */
  public static void notifyWriteSelector(final MultiplexerClient client,
                                         final MessageChannelImpl channel,
                                         final MessageChannelSendResultPartial partialResult) {

    // Write readiness is watched on the underlying socket channel, not the message channel.
    final SocketChannel sc = channel.getChannel().getSocketChannel();

    // This is the current time plus the configured write-selector timeout, in epoch milliseconds.
    // For example, at 1,000,000 with a 5000 ms timeout the value is 1,005,000.
    final long startedAt = System.currentTimeMillis() + CONFIG.getWriteSelectors().getTimeout();

    WriteSelectorsManager.requestNotifyOnWrite(sc, startedAt, new WriteSelector.WriteSelectorCallbacks() {

      @Override
      public void notifyTimeout() {

        final MessageChannelClosedReason timeoutReason =
            MessageChannelClosedReason.WRITE_TIMEOUT;

        try {
          // Closing is handed to the background pool rather than done on the thread making the
          // callback. If the task cannot be submitted, the channel is closed on this thread
          // instead.
          ThreadService.getBackgroundThreadPool().execute(new RunnableTask() {

            @Override
            public void run() {

              channel.close(timeoutReason, null);
            }
          });
        }
        catch (APIException e) {

          if (LOG.isDebugEnabled()) {

            LOG.debug(
                        "Unable to create background task to close channel - closing in this thread", e);
          }
          channel.close(timeoutReason, null);
        }
      }

      @Override
      public void notifyReady() {

        // The retry goes through the event queue of the client's current multiplexer, so the
        // partial send resumes there rather than on the selector's thread.
        client.getMultiplexer().enqueueEvent(new PartialRetryEvent(client, channel, partialResult));
      }

      @Override
      public void notifyFail(Exception e) {

        // A failure is logged at trace level, and the channel is closed, as the rest of the
        // partial send can no longer be written.
        if (LOG.isTraceEnabled()) {

          LOG.trace("Write Selector caught exception", e);
        }
        try {
          ThreadService.getBackgroundThreadPool().execute(new RunnableTask() {

            @Override
            public void run() {

              channel.close(MessageChannelClosedReason.WRITE_ERROR, e);
            }
          });
        }
        catch (APIException ex) {
          channel.close(MessageChannelClosedReason.WRITE_ERROR, e);
        }
      }
    });
  }
}
