package com.dortaria.diffusion.api.statistics;

/**
 * Message statistics which relate to a set of messages.
 *
 * @see ClientStatistics
 * @see TopicStatistics
 * @see PublisherStatistics
 */
public interface MessageStatistics
{

  /**
   * The average size of the messages in bytes.
   * 
   * @return the average size of the messages in bytes.
   */
  public long getAverageMessageSize ();

  /**
   * The number of messages.
   * 
   * @return the number of messages.
   */
  public long getNumberOfMessages ();

  /**
   * The number of bytes on the "wire", this may vary depending on the actual protocol in use.
   * 
   * @return the number of bytes on the "wire", this may vary depending on the actual protocol in use.
   */
  public long getBytesOnWire ();

}
