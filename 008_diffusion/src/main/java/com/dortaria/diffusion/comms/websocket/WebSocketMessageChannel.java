/*
 * Adapts a network channel to WebSocket framing. Inbound bytes are decoded frame by frame through
 * the shared codec and handed to the listener. Outbound messages from the feeder are packed as
 * binary frames into one output buffer per send. The same codec serves both directions and decides
 * from its client flag whether frames are masked. A close frame shuts the channel through the
 * close callback instead of producing a message, and each direction counts messages and billed
 * costs for logging and for the write.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.DeserialisationResult;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ReadChannelHandlerMessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Message channel that reads and writes messages as WebSocket frames.
 *
 */
public final class WebSocketMessageChannel
    extends ReadChannelHandlerMessageChannel {

  /**
   * WebSocket close status code for "going away".
   */
  private static final int GOING_AWAY = 1001;

  private final WebSocketFrameCodec messageCodec;

  /**
   * Constructor.
   *
   * @param channel the channel
   * @param connectionInfo the connection info for this connection
   * @param messageDeserialiser the message deserialiser
   * @param outputBufferSize the requested number of bytes to use for output
   * @param multiplexerClient the {@link MessageChannelMultiplexerClient} onto which the message channel is registered
   * @param listener the message listener
   */
  public WebSocketMessageChannel(
      NetworkChannel channel,
      ConnectionInfo connectionInfo,
      WebSocketFrameCodec messageDeserialiser,
      int outputBufferSize,
      MessageChannelMultiplexerClient multiplexerClient,
      MessageChannelListener listener) {

    super(
        channel,
        connectionInfo,
        outputBufferSize,
        multiplexerClient,
        listener);

    this.messageCodec = messageDeserialiser;
  }

  @Override
  @InboundThreadOnly
  public ReadControlSource.ReadControl handleInput(ByteBuffer inputBuffer) throws IOException {
    int start = inputBuffer.position();
    // lastComplete trails the position after the last whole frame, so the logged byte count leaves
    // out a trailing partial frame.
    int lastComplete = start;
    int messageCount = 0;
    int billedMessageCount = 0;
    MessageChannelListener listener = getListener();

    try {
      while (inputBuffer.hasRemaining()) {
        Object result = messageCodec.readFrame(inputBuffer, this::onCloseFrame);
        DeserialisationResult deserialisationResult = DeserialisationResult.decode(result);
        // readFrame has already rewound and compacted the buffer over the partial frame, so the
        // reader is told to wait for more bytes while earlier frames stay delivered.
        if (deserialisationResult == DeserialisationResult.INSUFFICIENT_DATA) {
          return ReadControlSource.READ_CONTROL.partial();
        }

        // Discarded results cover ping, pong and close frames and frames the delegate could not
        // use; they consume their bytes but deliver nothing.
        if (deserialisationResult != DeserialisationResult.DISCARDED) {
          Message message = (Message) DeserialisationResult.deserialisedValue(result);
          listener.messageReceived(message);
          ++messageCount;
          billedMessageCount += message.billedCost();
        }

        lastComplete = inputBuffer.position();
      }
    }
    finally {
      // Logging sits in finally so messages already passed to the listener are counted even when a
      // later frame fails to decode.
      logReceived(listener, messageCount, billedMessageCount, lastComplete - start, inputBuffer);
    }

    return ReadControlSource.READ_CONTROL.complete();
  }

  private Object onCloseFrame(int statusCode) {
    // Status 1001 is treated as a lost connection; any other code, including 1005, which the
    // decoder reports for a close frame without a status, means the remote side asked to close.
    // Returning DISCARDED keeps handleInput from casting the result to a message.
    close(statusCode == GOING_AWAY
        ? MessageChannelClosedReason.CONNECTION_LOST
        : MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED,
        null);
    return DeserialisationResult.DISCARDED;
  }

  @Override
  @MultiplexerOnly
  protected void doSendMessages(
      MultiplexerState state,
      Message firstMessage,
      MessageChannelFeeder feeder,
      long now,
      MultiplexerExecutor partialWriteExecutor) {

    final MessageChannelListener.SendResult resultType;

    ConnectionInfo connectionInfo = getConnectionInfo();

    int firstMessageSize = firstMessage.size(connectionInfo) + 1;

    // The buffer holds at least one full frame for the first message, so it is written even when
    // larger than the configured output size; on the server side a size of 200 needs 200 + 4 = 204
    // bytes.
    ByteBuffer outputBuffer =
        getChannel().bufferForWriting(state.getByteBufferPool(), Math.max(getOutputBufferSize(), messageCodec
            .wsFrameLength(firstMessageSize)));

    messageCodec.writeFrame(connectionInfo, firstMessage, firstMessageSize, outputBuffer);
    MessageLogger.appendMessage(firstMessage);

    int messageCount = 1;
    int billedMessageCount = firstMessage.billedCost();

    // An abort sent first ends the batch at once and leaves later messages in the feeder.
    if (firstMessage == AbortNotificationMessage.INSTANCE) {
      resultType = MessageChannelListener.SendResult.ABORT;
    }
    else {
      for (;;) {
        Message message = feeder.peekMessage();

        if (message == null) {
          resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
          break;
        }

        int messageSize = message.size(connectionInfo) + 1;
        // A message is removed from the feeder only after its whole frame is known to fit, so one
        // that does not fit stays queued for the next send.
        if (messageCodec.wsFrameLength(messageSize) <= outputBuffer.remaining()) {
          removePolled(feeder, message);
          messageCodec.writeFrame(connectionInfo, message, messageSize, outputBuffer);
          MessageLogger.appendMessage(message);
          ++messageCount;
          billedMessageCount += message.billedCost();
          if (message == AbortNotificationMessage.INSTANCE) {
            resultType = MessageChannelListener.SendResult.ABORT;
            break;
          }
        }
        else {
          resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
          break;
        }
      }
    }

    // Flipping lets writeBuffer read from the first frame written up to the end of the last.
    outputBuffer.flip();

    MessageLogger.logMessages(feeder, messageCount);
    writeBuffer(state, outputBuffer, feeder, resultType, messageCount, billedMessageCount, now, partialWriteExecutor);
  }
}
