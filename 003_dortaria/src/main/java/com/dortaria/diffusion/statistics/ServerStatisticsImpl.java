/*
 * Keeps inbound and outbound message counts for three sources: publisher-server traffic, event
 * publisher traffic and client traffic. Each method passes either a received message or a send
 * result to that source's own counter pair, so counts from different sources never mix.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.message.MessageImpl;

public class ServerStatisticsImpl
{
	private BasicIOMessageStatistics theEventPublisherStatistics = new BasicIOMessageStatistics();
	private BasicIOMessageStatistics thePublisherServerStatistics = new BasicIOMessageStatistics();
	private BasicIOMessageStatistics theClientStatistics = new BasicIOMessageStatistics();

	/**
	 * Package-private, so only code in this package can create an instance.
	 */
	ServerStatisticsImpl()
	{
	}

	void countPublisherServerInboundMessages(MessageImpl message)
	{
		thePublisherServerStatistics.countInboundMessages(message);
	}

	void countPublisherServerOutboundMessages(MessageChannelSendResult result)
	{
		thePublisherServerStatistics.countOutboundMessages(result);
	}

	void countEventPublisherInboundMessages(MessageImpl message)
	{
		theEventPublisherStatistics.countInboundMessages(message);
	}

	void countEventPublisherOutboundMessages(MessageChannelSendResult result)
	{
		theEventPublisherStatistics.countOutboundMessages(result);
	}

	void countClientInboundMessages(MessageImpl message)
	{
		theClientStatistics.countInboundMessages(message);
	}

	void countClientOutboundMessages(MessageChannelSendResult result)
	{
		theClientStatistics.countOutboundMessages(result);
	}
}
