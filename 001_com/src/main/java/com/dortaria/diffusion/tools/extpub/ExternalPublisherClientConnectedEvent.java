/*
 * Event with code CLIENT_CONNECTED_NOTIFICATION that carries a newly connected client's ID and its
 * topic set. It is created in ExternalDiffusionPublisher.clientConnected.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.topic.TopicSet;

public final class ExternalPublisherClientConnectedEvent extends
		ExternalPublisherEvent
{
    private static final long serialVersionUID = 1L;
    
    private String theClientID;

	private TopicSet theTopics;

	ExternalPublisherClientConnectedEvent (Object source, String clientID,
			TopicSet topics)
	{
		super (source, CLIENT_CONNECTED_NOTIFICATION);

		theClientID = clientID;
		theTopics = topics;
	}

	public String getClientID ()
	{
		return theClientID;
	}

	public TopicSet getTopics ()
	{
		return theTopics;
	}

}
