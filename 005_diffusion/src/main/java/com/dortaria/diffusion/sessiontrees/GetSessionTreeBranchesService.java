/*
 * Answers a request with no argument by wrapping, in a SessionTreeBranchList, the session tree
 * branches that the services return for the requesting principal.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetSessionTreeBranchesService
    implements CommandService<Void, SessionTreeBranchList, AuthenticatedPrincipal> {

    private final BranchMappingTableServices services;

    public GetSessionTreeBranchesService(BranchMappingTableServices services) {
        this.services = services;
    }

    @Override
    public void onRequest(
        AuthenticatedPrincipal session,
        Void nada,
        ServiceCallback<SessionTreeBranchList> callback) {

        // The principal is passed through, so the services decide which branches this session
        // gets.
        callback.respond(new SessionTreeBranchList(services.getSessionTreeBranches(session)));
    }
}
