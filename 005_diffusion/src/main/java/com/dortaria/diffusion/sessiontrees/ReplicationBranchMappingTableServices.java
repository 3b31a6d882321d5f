/*
 * Joins branch mapping table services and serialised object cluster services in one type.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;

public interface ReplicationBranchMappingTableServices extends BranchMappingTableServices, SerialisedObjectClusterServices {
}
