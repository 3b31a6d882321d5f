package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.nio.ByteBuffer;

/**
 * Sent by the server when a topic is removed from the server data tree.
 * 
 */
public final class TopicRemovedMessage extends ControlMessage {

  /**
   * Parse a topic removal message
   * 
   * @param buffer the message data
   * @return the message
   * @throws ParseMessageException
   */
  public static TopicRemovedMessage parse(final ByteBuffer buffer)
      throws ParseMessageException {
    return new TopicRemovedMessage(buffer);
  }

  /**
   * Parse a topic removal message
   * 
   * @param headers the headers
   * @return the message
   */
  public static TopicRemovedMessage parse(final String headers) {

    // find the topic header / status separator:
    final int fixedHeaderZeroSeparator = headers
        .indexOf(Message.FIELD_DELIMITER_STRING);

    final String header0 = headers.substring(0, fixedHeaderZeroSeparator);
    // header1 starts just after the delimiter.
    final String header1 = headers.substring(fixedHeaderZeroSeparator
        + Message.FIELD_DELIMITER_STRING.length());

    return new TopicRemovedMessage(header0, header1);
  }

  /**
   * The topic name
   */
  private final String theTopicName;

  /**
   * The topic alias.
   */
  private final String theTopicAlias;

  /**
   * Constructor
   * 
   * @param buffer the message content.
   * @throws ParseMessageException
   */
  private TopicRemovedMessage(final ByteBuffer buffer)
      throws ParseMessageException {
    // Two fixed headers are expected: the topic, possibly with "!alias", then the status.
    super(2, buffer);

    final String header0 = getFixedHeader(0);
    final Pair<String, String> result = splitAlias(header0);
    theTopicName = result.getFirst();
    theTopicAlias = result.getSecond();
  }

  /**
   * Constructor
   * 
   * @param topic the topic
   */
  public TopicRemovedMessage(final String topic) {
    // Header 1 is the REMOVED status code.
    super(TopicAliasing.getTopicLoadHeaderValue(topic),
        TopicStatus.REMOVED.getCode());

    theTopicName = topic;
    // A locally created removal has no alias.
    theTopicAlias = null;
  }

  /**
   * Constructor
   * 
   * @param fixedHeader0
   * @param fixedHeader1
   */
  private TopicRemovedMessage(final String fixedHeader0,
      final String fixedHeader1) {
    super(fixedHeader0, fixedHeader1);

    final Pair<String, String> result = splitAlias(fixedHeader0);
    theTopicName = result.getFirst();
    theTopicAlias = result.getSecond();
  }

  @Override
  public byte getMessageType() {
    return 35;
  }

  /**
   * @return the topic name
   */
  public String getTopicName() {
    return theTopicName;
  }

  /**
   * @return the topic alias.
   */
  public String getTopicAlias() {
    return theTopicAlias;
  }

  /**
   * Split the topic name and the alias (if present) from the headers
   * 
   * @param fixedHeader
   *          header containing topic
   * @return the topic name and alias
   */
  private static Pair<String, String> splitAlias(String fixedHeader) {
    // Example: "a/b!x" splits into ("a/b", "!x"), the same rule fixTopicName uses.
    int i = fixedHeader.indexOf("!");
    if (i < 0) {
      return Pair.of(fixedHeader, null);
    }
    return Pair.of(fixedHeader.substring(0, i), fixedHeader.substring(i));
  }
}
