package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.datatype.internal.BinaryDeltas;
import com.dortaria.diffusion.datatype.internal.CompositeBinaryDelta;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.PartitionedQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.sum.LongAccumulator;

import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Utilities for queue conflation.
 *
 */
final class ConflationUtilities {

  private static final Logger LOG = I18nLogger.getLogger(ConflationUtilities.class);

  private ConflationUtilities() {
  }

  /**
   * Conflate msgQ message if queued, otherwise queue msg
   * @param queue The message queue
   * @param newMessage message to queue or compose
   * @param latestValue lazy supplier for latest value from multiplexer
   * @param messageFormat topic message format for conflated message
   * @return the result code (including metric changes)
   */
  static OutboundMessageQueue.QueueResult conflateOrQueue(
      ServerOutboundMessageQueue queue,
      TopicMessage newMessage,
      Supplier<TopicMessageSource> latestValue,
      TopicMessageFormat messageFormat
      ) {

    // With conflation off, the message is always queued as is.
    if (!queue.getConfiguration().isConflationEnabled()) {
      return queue.queue(newMessage);
    }

    PartitionedQueue<Message> normalQueue = queue.getPartitionedQueue();

    MessageMultiplexerTopic topic = newMessage.getTopic();
    // A negative cursor means nothing for this topic is queued.
    int tailCursor = normalQueue.tailPartitionCursor(topic.getTopicId());

    // No queued message for this topic
    if (tailCursor < 0) {
      return queue.queue(newMessage);
    }

    // We already checked the queue contents and the tail is not -1
    // so woe betide anyone using separate types
    TopicMessage currentMessage = (TopicMessage) normalQueue.getAtCursor(tailCursor);

    // Message type 4: a full value rather than a delta
    if (newMessage.getMessageType() == 4) {
      // Replace queued message
      normalQueue.setAtCursor(tailCursor, newMessage);
      // A full value supersedes whatever is queued. Only the byte difference is recorded; for
      // example, 120 replacing 80 adds 40.
      return queue.updateStatistics(
          newMessage.bodySize() - currentMessage.bodySize(), 0
          );
    }

    // We must now calculate whether we replace the last message or a composed
    // delta, whichever is smaller
    TopicMessage latestValueMessage = latestValue.get().messageFor(messageFormat);

    // A delta cannot be applied on top of a queued full value here, so the latest value replaces
    // it.
    if (currentMessage.getMessageType() == 4) {
      // Just replace with the latest value
      normalQueue.setAtCursor(
          tailCursor,
          latestValueMessage);
      return queue.updateStatistics(
          latestValueMessage.bodySize() - currentMessage.bodySize(), 0
          );
    }

    // We now know that there is an existing delta in the queue
    // Compose the delta messages that we have
    IBytes newData = CompositeBinaryDelta.compose(
        InternalBinaryDelta.create(currentMessage.getValueOrDelta()),
        InternalBinaryDelta.create(newMessage.getValueOrDelta()))
        .toIBytes();

    // The composed delta is used only when it is strictly smaller than the latest value. On a tie,
    // the latest value wins.
    if (newData.length() < latestValueMessage.getValueOrDelta().length) {
      TopicMessage composedMessage = messageFormat.createDeltaMessage(topic, newData);

      normalQueue.setAtCursor(
          tailCursor,
          composedMessage
          );

      return queue.updateStatistics(
          composedMessage.bodySize() - currentMessage.bodySize(), 0
          );
    }

    // Otherwise replace with latest value
    normalQueue.setAtCursor(
        tailCursor,
        latestValueMessage);

    return queue.updateStatistics(
        latestValueMessage.bodySize() - currentMessage.bodySize(), 0
        );
  }

  /**
   * Conflate the topic as required.
   *
   * @param topicId the topic to conflate
   * @param messageQueue the queue containing the messages
   * @param tailCursor the cursor to the tail partition for the topic on the queue
   * @param loadMessages the latest value
   * @param bytesResult accumulate the messages queue result in bytes
   * @param messagesResult accumulate the messages queue result in messages
   * @param messageFormat The format of the topic messages
   */
  @SuppressWarnings("checkstyle:MagicNumber")
  static void conflateTopic(
      int topicId,
      PartitionedQueue<Message> messageQueue,
      int tailCursor,
      TopicLoadMessages loadMessages,
      LongAccumulator bytesResult,
      LongAccumulator messagesResult,
      TopicMessageFormat messageFormat) {

    TopicMessage lastMessage = (TopicMessage) messageQueue.getAtCursor(tailCursor);
    // The tail is a full value, so earlier queued messages for the topic add nothing and are
    // dropped.
    if (lastMessage.getMessageType() == 4) {
      LOG.trace("Drop all but last message");
      dropAllButLast(tailCursor, messageQueue, bytesResult, messagesResult);
      return;
    }

    // The scan starts from the tail's size and walks back towards older messages of the same
    // topic.
    int bytes = lastMessage.bodySize();
    TopicMessage latestValue = loadMessages.latestValue().messageFor(messageFormat);
    for (int c = messageQueue.previousPartitionCursor(tailCursor, topicId);
        c >= 0;
        c = messageQueue.previousPartitionCursor(c, topicId)) {

      TopicMessage message = (TopicMessage) messageQueue.getAtCursor(c);
      bytes += message.bodySize();
      // The scan stops at an older full value, or once queued bytes exceed four times the latest
      // value. For example, with a 100-byte latest value, 401 gives 100 (no stop) and 404 gives
      // 101 (stop).
      if (message.getMessageType() == 4
          || (bytes >> 2) > latestValue.getValueOrDelta().length) {
        LOG.trace("Replace queued messages with latest value");
        replaceWithLatestValue(
            tailCursor,
            messageQueue,
            latestValue,
            lastMessage,
            bytesResult,
            messagesResult);
        return;
      }
    }

    // Reached only when every earlier queued message is a delta and the total stayed under the
    // bound.
    replaceWithComposedDeltaOrLatestValue(
        tailCursor,
        messageQueue,
        latestValue,
        lastMessage,
        bytesResult,
        messagesResult,
        messageFormat);
  }

  private static void dropAllButLast(
      int tailCursor,
      PartitionedQueue<Message> messageQueue,
      LongAccumulator bytesResult,
      LongAccumulator messagesResult) {

    // Each removed message takes its bytes and one message off the accumulated results.
    messageQueue.removeBefore(tailCursor, e -> {
        bytesResult.add(-e.bodySize());
        messagesResult.add(-1);
    });
  }

  private static void replaceWithComposedDeltaOrLatestValue(
      int tailCursor,
      PartitionedQueue<Message> messageQueue,
      TopicMessage latestValue,
      TopicMessage lastMessage,
      LongAccumulator bytesResult,
      LongAccumulator messagesResult,
      TopicMessageFormat messageFormat) {

    // Initial delta
    bytesResult.add(-lastMessage.bodySize());

    // Each removed message's delta is composed in front of the later accumulated delta, so the
    // result applies oldest first. NO_CHANGE seeds the fold for the case where nothing is removed.
    InternalBinaryDelta composedDelta = messageQueue.removeBefore(
        tailCursor,
        // Seed the composed delta
        BinaryDeltas.NO_CHANGE,
        // When removing messages from the queue compose the deltas
        (e, laterDelta) -> {
          // Cast to correct type
          TopicMessage removedMessage = (TopicMessage) e;

          bytesResult.add(-removedMessage.bodySize());
          messagesResult.add(-1);

          return CompositeBinaryDelta.compose(
              InternalBinaryDelta.create(removedMessage.getValueOrDelta()),
              laterDelta);
        });

    // Compose the initial delta with the last value
    IBytes newData = CompositeBinaryDelta.compose(
        composedDelta,
        InternalBinaryDelta.create(lastMessage.getValueOrDelta()))
        .toIBytes();

    // If the composed value is smaller then send the composed delta
    TopicMessage replacement;
    // The comparison is strict, so a composed delta the same size as the latest value is not used.
    if (newData.length() < latestValue.getValueOrDelta().length) {
      LOG.trace("Replace queued messages with composed delta");
      replacement = messageFormat.createDeltaMessage(
        lastMessage.getTopic(),
        newData
        );
    } else {
      LOG.trace("Replace queued messages with latest value");
      replacement = latestValue;
    }

    messageQueue.setAtCursor(
        tailCursor,
        replacement
        );

    // The tail's size was subtracted up front, so this nets the tail replacement. The message
    // count falls only for removed messages.
    bytesResult.add(replacement.bodySize());
  }

  private static void replaceWithLatestValue(
      int tailCursor,
      PartitionedQueue<Message> messageQueue,
      TopicMessage latestValue,
      Message lastMessage,
      LongAccumulator bytesResult,
      LongAccumulator messagesResult) {

    // Replace the last message on the topic with the latest value
    messageQueue.setAtCursor(
        tailCursor,
        latestValue);

    // The tail is replaced first. Only the messages before it are then dropped.
    bytesResult.add(latestValue.bodySize() - lastMessage.bodySize());

    dropAllButLast(
        tailCursor,
        messageQueue,
        bytesResult,
        messagesResult);
  }
}
