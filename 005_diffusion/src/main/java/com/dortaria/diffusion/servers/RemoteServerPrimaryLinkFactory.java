/*
 * Builds a primary link for one primary initiator definition, using the scheduler it is given.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

/**
 * Factory for primary links.
 */
/* package */ interface RemoteServerPrimaryLinkFactory {

    RemoteServerPrimaryLink create(RemoteServers.PrimaryInitiator initiator, RemoteServerPrimaryScheduler scheduler);
}
