/*
 * Handles a put request for a branch mapping table by passing it, with the caller's session
 * description, to the services, and binding the callback to the future that comes back.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

@Immutable
public final class PutBranchMappingTableService implements CommandService<SessionTrees.BranchMappingTable, Void, SessionDescription> {
    private final BranchMappingTableServices services;

    public PutBranchMappingTableService(BranchMappingTableServices services) {
        this.services = services;
    }

    @Override
    public void onRequest(SessionDescription session, SessionTrees.BranchMappingTable table, ServiceCallback<Void> callback) {
        // The put can finish later, for example after being routed elsewhere, so the future is
        // bound instead of answering straight away.
        callback.bind(services.putBranchMappingTable(session, table));
    }
}
