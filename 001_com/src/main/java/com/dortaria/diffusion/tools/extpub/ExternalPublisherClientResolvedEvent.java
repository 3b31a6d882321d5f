/*
 * Event with code CLIENT_RESOLVED_NOTIFICATION that pairs a client ID with its WhoIsDetails.
 * ExternalDiffusionPublisher.clientResolved creates it. Both values are stored as passed in.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.whois.WhoIsDetails;

public class ExternalPublisherClientResolvedEvent extends
		ExternalPublisherEvent
{
    private static final long serialVersionUID = 1L;

	private String theClientID;

	private WhoIsDetails theWhoIsDetails;

	public ExternalPublisherClientResolvedEvent(Object source,
			String clientID, WhoIsDetails whoIsDetails)
	{
		super(source, CLIENT_RESOLVED_NOTIFICATION);

		theClientID = clientID;
		theWhoIsDetails = whoIsDetails;
	}
	
	public String getClientID()
	{
		return theClientID;
	}

	public WhoIsDetails getWhoIsDetails()
	{
		return theWhoIsDetails;
	}

}
