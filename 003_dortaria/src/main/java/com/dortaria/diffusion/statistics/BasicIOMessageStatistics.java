/*
 * Keeps two separate tallies: one counts messages received and the other counts the send results
 * of outgoing messages, with each method feeding only its own counter.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.message.MessageImpl;

public class BasicIOMessageStatistics 
{
	private MessageStatisticsImpl theInboundMessageStatistics = new MessageStatisticsImpl();
	private MessageStatisticsImpl theOutboundMessageStatistics = new MessageStatisticsImpl();
	
	
	public void countInboundMessages(MessageImpl message)
	{
		theInboundMessageStatistics.count(message);
	}
	
	public void countOutboundMessages(MessageChannelSendResult result)
	{
		theOutboundMessageStatistics.count(result);
	}
}
