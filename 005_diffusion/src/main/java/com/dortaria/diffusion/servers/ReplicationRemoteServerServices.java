package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

/**
 * Remote server services that handle serialised objects and clustering.
 */
public interface ReplicationRemoteServerServices extends
                                                 RemoteServerServices,
                                                 SerialisedObjectClusterServices {
}
