package com.dortaria.diffusion.api.statistics;

/**
 * Client specific statistics to allow sent and received information to be compared.
 **/
public interface ClientStatistics
{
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
