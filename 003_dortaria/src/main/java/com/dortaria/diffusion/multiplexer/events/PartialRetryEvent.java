package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.utils.Bucket;

/**
 * Signals that a resume has occurred on a Partial Result.
 */
public class PartialRetryEvent implements MultiplexerEvent {

  /**
   * The client.
   */
  private final MultiplexerClient client;
  /**
   * The message channel.
   */
  private final MessageChannelImpl channel;
  /**
   * The last partial result.
   */
  private final MessageChannelSendResultPartial result;

  /**
   * Constructs an event to resume a partial result.
   *
   * @param client the {@link com.dortaria.diffusion.multiplexer.MultiplexerClient}.
   * @param channel the {@link com.dortaria.diffusion.io.message.MessageChannel}.
   * @param result  the {@link com.dortaria.diffusion.io.message.MessageChannelSendResultPartial}.
   */
  public PartialRetryEvent(final MultiplexerClient client, final MessageChannelImpl channel,
                           final MessageChannelSendResultPartial result) {
    // Nothing is checked for null here. A null client fails only later, in handleEvent.
    this.client = client;
    this.channel = channel;
    this.result = result;
  }

  /**
   * Gets the message channel attached to this event.
   *
   * @return The message channel.
   */
  public MessageChannelImpl getMessageChannel() {
    return this.channel;
  }

  /**
   * Gets the multiplexer client attached to this event.
   *
   * @return The {@link com.dortaria.diffusion.multiplexer.MultiplexerClient}.
   */
  public MultiplexerClient getMultiplexerClient() {
    return this.client;
  }

  /**
   * Gets the partial result to resume.
   *
   * @return the {@link com.dortaria.diffusion.io.message.MessageChannelSendResultPartial}.
   */
  public MessageChannelSendResultPartial getResult() {
    return this.result;
  }

  /**
   * Resumes a message channel.
   * <p>
   * If there is a message channel the partial result will be resumed.
   * </p>
   * <p>
   * Sanity tests that the associated multiplexer is the active multiplexer
   * are executed to ensure that this event is being executed on the correct {@link Multiplexer}.
   * </p>
   * <p> If the Multiplexer client has more messages and is ready to send, the client will be added to the post
   * processing bucket of the multiplexer.</p>
   *
   * @param theMultiplexer          The multiplexer on which this event is handled.
   * @param clientPostProcessingBucket list of clients that need post-processing before the next iteration.
   */
  public void handleEvent(final Multiplexer theMultiplexer,
                          final Bucket<MultiplexerClient> clientPostProcessingBucket) {
    // This is checked only when assertions are enabled. Nothing else stops the resume from running
    // on a multiplexer that does not own the client.
    assert theMultiplexer == getMultiplexerClient().getMultiplexer();
    final MessageChannel channel = getMessageChannel();
    // Without a channel nothing is resumed, but the client is still checked for pending output.
    if (channel != null) {
      // Resume the partial result.
      channel.resumePartial(getResult());
    }
    MultiplexerClient client = getMultiplexerClient();
    // The client is added only when it has messages and can send them. The bucket must not be null
    // here.
    if (client.hasMessages() && client.isReadyToSend()) {
      clientPostProcessingBucket.add(client);
    }
  }

  /**
   * Duplicating these events is not allowed.
   *
   * @return this.
   */
  public MultiplexerEvent duplicate() throws APIException {
    // Returning the same instance means that if this event were fanned out, every multiplexer
    // would resume the same partial result. It should be enqueued only to the client's own
    // multiplexer.
    return this;
  }
}
