/*
 * Event with code CLIENT_CLOSED_NOTIFICATION that carries the ID of a client that closed.
 * ExternalDiffusionPublisher.clientClosed creates it.
 */
package com.dortaria.diffusion.tools.extpub;

public class ExternalPublisherClientClosedEvent extends ExternalPublisherEvent
{
	private static final long serialVersionUID = 1L;
	private String theClientId;

	ExternalPublisherClientClosedEvent (Object source, String clientId)
	{
		super (source, ExternalPublisherEvent.CLIENT_CLOSED_NOTIFICATION);
		theClientId = clientId;
	}

	public String getClientId ()
	{
		return theClientId;
	}
}
