/*
 * Event with code CLIENT_UNSUBSCRIPTION_NOTIFICATION that records which client left which topic.
 * The constructor takes topic before client ID, the reverse of the listener callback's order.
 */
package com.dortaria.diffusion.tools.extpub;

public class ExternalPublisherClientUnsubscriptionEvent extends ExternalPublisherEvent
{
    private static final long serialVersionUID = 1L;
    private String theTopic;
    private String theClientId;

    ExternalPublisherClientUnsubscriptionEvent (Object source, String topic, String clientId)
    {
    	super (source, ExternalPublisherEvent.CLIENT_UNSUBSCRIPTION_NOTIFICATION);
    	theTopic = topic;
    	theClientId = clientId;
    }

    public String getTopic ()
    {
    	return theTopic;
    }

    public String getClientId ()
    {
    	return theClientId;
    }
}
