/*
 * Event with code EVENT_MESSAGE_RECEIVED that carries a message from an event publisher. It is
 * created in ExternalDiffusionPublisher.messageFromEventPublisher, and isEventMessageRecieved()
 * returns true for it.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.message.TopicMessage;

public class ExternalPublisherEventMessageEvent extends ExternalPublisherEvent
{
    private static final long serialVersionUID = 1L;
    private TopicMessage theMessage;

    public ExternalPublisherEventMessageEvent (Object source, TopicMessage message)
    {
    	super (source, EVENT_MESSAGE_RECEIVED);
    	theMessage = message;
    }

    public TopicMessage getMessage ()
    {
    	return theMessage;
    }
}
