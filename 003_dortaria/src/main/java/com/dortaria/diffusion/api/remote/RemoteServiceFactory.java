/*
 * Builds a RemoteService by passing the server, the control and domain topic names and the
 * listener to an EventPublisherRemoteService constructor. Callers see it only as the interface.
 */
package com.dortaria.diffusion.api.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.remote.EventPublisherRemoteService;

public class RemoteServiceFactory
{
    public static RemoteService createRemoteService(ServerDetails server, String controlTopicName,
            String domainTopicName, RemoteServiceListener listener ) throws APIException
    {
        return new EventPublisherRemoteService( server, controlTopicName, domainTopicName, listener );
    }
}
