package com.dortaria.diffusion.api.statistics;

/**
 * Publisher specific statistics created by topic publishers to allow sent and received information to be compared.
 */
public interface PublisherStatistics
{
  /**
   * Statistics for messages received from clients.
   * 
   * @return the message statistics for messages received from clients.
   */
  public MessageStatistics getInboundClientMessageStatistics ();

  /**
   * Statistics for messages received from Event Publishers.
   * 
   * @return the message statistics for messages received from Event Publishers.
   */
  public MessageStatistics getInboundEventPublisherMessageStatistics ();

  /**
   * Statistics for outbound messages.
   * 
   * @return the message statistics for outbound messages.
   */
  public MessageStatistics getOutboundMessageStatistics ();
}
