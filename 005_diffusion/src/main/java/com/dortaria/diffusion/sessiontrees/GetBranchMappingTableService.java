/*
 * Answers a request for the branch mapping table of one source branch. When the services hold no
 * table for that branch, the reply is an empty table named after the requested branch, so the
 * caller always gets a table and never null.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Collections;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetBranchMappingTableService implements CommandService<String, SessionTrees.BranchMappingTable, AuthenticatedPrincipal> {
    private final BranchMappingTableServices services;

    public GetBranchMappingTableService(BranchMappingTableServices services) {
        this.services = services;
    }

    @Override
    public void onRequest(AuthenticatedPrincipal session, String sourceBranch, ServiceCallback<SessionTrees.BranchMappingTable> callback) {
        SessionTrees.BranchMappingTable table = services.getBranchMappingTable(sourceBranch);
        // A null here means no table is stored for that branch, including after a put that cleared
        // its mappings.
        if (table == null) {
            callback.respond(new BranchMappingTableImpl(sourceBranch, Collections.emptyList()));
        }
        else {
            callback.respond(table);
        }
    }
}
