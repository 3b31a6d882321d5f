package com.dortaria.diffusion.api.statistics;

/**
 * Topic specific statistics created by topics to allow sent and received information to be compared.
 */
public interface TopicStatistics
{
  /**
   * Total number of subscribers.
   * 
   * @return the total number of subscribers. 
   */
  public Long getTotalNumberOfSubscribers ();

  /**
   * Statistics for inbound messages.
   * 
   * @return the message statistics for inbound messages.
   */
  public MessageStatistics getInboundMessageStatistics ();

  /**
   * Statistics for outbound messages.
   * 
   * @return the message statistics for outbound messages.
   */
  public MessageStatistics getOutboundMessageStatistics ();
}
