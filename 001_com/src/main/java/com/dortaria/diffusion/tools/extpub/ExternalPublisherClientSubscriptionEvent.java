/*
 * Event with code CLIENT_SUBSCRIPTION that records which client subscribed to which topic. Because
 * of its code, isTopicLoad() returns true for it.
 */
package com.dortaria.diffusion.tools.extpub;

public class ExternalPublisherClientSubscriptionEvent extends ExternalPublisherEvent
{
    private static final long serialVersionUID = 1L;
    private String theTopic;
    private String theClientID;

    public ExternalPublisherClientSubscriptionEvent (Object source, String topic, String clientID)
    {
    	super (source, CLIENT_SUBSCRIPTION);
    	theTopic = topic;
    	theClientID = clientID;
    }

    public String getTopic ()
    {
    	return theTopic;
    }

    public String getClientID ()
    {
    	return theClientID;
    }
}
