package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;

import java.nio.ByteBuffer;

/**
 * Messages carrying data relating to a topic load.
 * 
 * 
 */
public class TopicLoadMessage extends TopicMessageImpl {

  /**
   * Parse an acknowledge
   * 
   * @param buf
   * @param aliasingTable
   * @return the message
   * @throws ParseMessageException
   */
  public static TopicLoadMessage parseAck(final ByteBuffer buf, final TopicAliasMap aliasingTable)
      throws ParseMessageException {
    // Acknowledgements use type 30 with two fixed headers. Plain loads use type 20 with one.
    return new TopicLoadMessage((byte) 30,
        MessageEncoding.NO_ENCODING, buf, 2, aliasingTable);
  }

  /**
   * Parse an acknowledge
   * 
   * @param headers
   * @param body
   * @return the message
   * @throws ParseMessageException
   */
  public static TopicLoadMessage parseAck(final String[] headers, final byte[] body)
      throws ParseMessageException {
    return new TopicLoadMessage((byte) 30,
        headers, body, 2);
  }

  /**
   * Constructor.
   * 
   * @param capacity
   *            the message capacity.
   * @param topicName
   *            the name of the topic this message is about.
   * @param topicID
   *            the topic id.
   */
  public TopicLoadMessage(final int capacity,
      final String topicName, final int topicID) {
    // Header 0 is the load header value derived from the topic name.
    super((byte) 20, capacity,
        topicName, topicID, TopicAliasing.getTopicLoadHeaderValue(topicName));
  }

  /**
   * Constructor
   * 
   * @param encoding
   * @param buf
   * @param aliasingTable
   * 
   * @throws ParseMessageException
   */
  public TopicLoadMessage(final MessageEncoding encoding, final ByteBuffer buf,
      final TopicAliasMap aliasingTable) throws ParseMessageException {
    // Parsed loads carry one fixed header, the topic.
    super((byte) 20, encoding, buf, 1,
        aliasingTable);
  }

  /**
   * Constructor
   * 
   * @param headers
   * @param body
   * @throws ParseMessageException
   */
  public TopicLoadMessage(final String[] headers, final byte[] body)
      throws ParseMessageException {
    this((byte) 20, headers, body, 1);
  }

  /**
   * Constructor.
   * 
   * 
   * @param messageType
   * @param capacity
   * @param topicName
   * @param topicID
   * @param fixedHeader1
   * @param fixedHeader2
   */
  protected TopicLoadMessage(byte messageType, int capacity,
      String topicName, int topicID, String fixedHeader1,
      String fixedHeader2) {
    super(messageType, capacity, topicName, topicID, TopicAliasing
        .getTopicLoadHeaderValue(topicName), fixedHeader1, fixedHeader2);
  }

  /**
   * Constructor
   * 
   * @param topicLoadMessage
   * @param topicName
   * @param topicID
   */
  protected TopicLoadMessage(TopicLoadMessage topicLoadMessage,
      String topicName, int topicID) {
    super(topicLoadMessage, topicName, topicID, TopicAliasing
        .getTopicLoadHeaderValue(topicName));
  }

  /**
   * Constructor.
   * 
   * 
   * @param messageType
   * @param encoding
   * @param buf
   * @param numberOfFixedHeaders
   * @param aliasingTable
   * @throws ParseMessageException
   */
  protected TopicLoadMessage(final byte messageType,
      final MessageEncoding encoding, final ByteBuffer buf,
      int numberOfFixedHeaders, final TopicAliasMap aliasingTable)
      throws ParseMessageException {
    super(messageType, encoding, buf, numberOfFixedHeaders, aliasingTable);
  }

  /**
   * Constructor.
   * 
   * 
   * @param messageType
   * @param headers
   * @param body
   * @param numberOfFixedHeaders
   * @throws ParseMessageException
   */
  private TopicLoadMessage(final byte messageType, final String[] headers,
      final byte[] body, final int numberOfFixedHeaders)
      throws ParseMessageException {
    super(messageType, headers, body, numberOfFixedHeaders);
  }

  /**
   * Fix topic name in the initial load messages. An initial load message takes
   * topics in the form "str1!str2", where str1 is the topic name and "!str2"
   * is recorded as its alias in the alias map.
   * 
   * 
   * @param aliasingTable
   * @return the topic name
   */
  @Override
  final String fixTopicName(final TopicAliasMap aliasingTable) {
    // Example: "a/b!x" gives the topic "a/b", and "!x" is mapped as its alias with the '!' kept.
    // With no '!', the header is returned as is and nothing is mapped.
    final String topicHeader = getFixedHeader(0);
    final int i = topicHeader.indexOf("!");
    if (i < 0) {
      return topicHeader;
    }

    final String topicName = topicHeader.substring(0, i);
    // With a null table the alias is dropped, but the name is still split off.
    if (aliasingTable != null) {
      aliasingTable.map(topicName, topicHeader.substring(i));
    }

    // finish off setting up topic headers for transmission
    setFixedHeader(0, TopicAliasing.getTopicLoadHeaderValue(topicName));

    return topicName;
  }

  @Override
  public TopicLoadMessage internalDuplicate(String aTopicName, int aTopicID) {
    // The copy takes a new name and id, and header 0 is recomputed from the new name.
    return new TopicLoadMessage(this, aTopicName, aTopicID);
  }
}
