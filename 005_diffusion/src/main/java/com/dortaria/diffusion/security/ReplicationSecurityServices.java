package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

import net.jcip.annotations.Immutable;

/**
 * {@link SecurityServices} whose stores are replicated across the cluster.
 */
@Immutable
public interface ReplicationSecurityServices extends SecurityServices, SerialisedObjectClusterServices {

}
