package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;

/**
 * Messages relating to the control of topic streams, e.g. subscribe, unsubscribe
 * 
 * 
 */
public final class TopicControlMessage extends ControlMessage {

  /**
   * The type number of the message.
   */
  private final byte theMessageType;
  
  /**
   * The topics referenced by this message.
   */
  private final TopicSet theTopics;

  /**
   * Constructor.
   * 
   * @param messageType the message type number.
   * @param topics the topics
   */
  public TopicControlMessage(final byte messageType, final TopicSet topics) {
    // The topic set's string form becomes the single fixed header that the parsing constructor
    // reads back from header 0.
    super(topics.toString());

    theMessageType = messageType;
    theTopics = topics;
  }

  /**
   * Constructor.
   * 
   * @param messageType The type number of the message.
   * @param buf the byte buffer
   * @throws ParseMessageException
   */
  public TopicControlMessage(final byte messageType, final ByteBuffer buf)
      throws ParseMessageException {
    // Exactly one fixed header, the topic set, is expected.
    super(1, buf);

    theMessageType = messageType;
    // The type byte comes from the caller, so this one class serves several control message types.
    theTopics = new TopicSet(getFixedHeader(0));
  }

  @Override
  public byte getMessageType() {
    return theMessageType;
  }

  /**
   * Get the topics referred to by this message
   * 
   * @return the topics.
   */
  public TopicSet getTopicSet() {
    return theTopics;
  }

}
