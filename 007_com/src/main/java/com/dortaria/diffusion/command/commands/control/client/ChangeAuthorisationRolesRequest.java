package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to change the authorisation roles of a session: the roles to
 * remove, then the roles to add.
 */
@Immutable
public final class ChangeAuthorisationRolesRequest extends AbstractSessionIdRequest {

    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /**
     * Constructor.
     *
     * @param sessionId the session
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesRequest(
        InternalSessionId sessionId,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) {
        super(sessionId);
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    public Set<String> getRolesToRemove() {
        return rolesToRemove;
    }

    public Set<String> getRolesToAdd() {
        return rolesToAdd;
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + rolesToRemove.hashCode()) * 31 + rolesToAdd.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        final ChangeAuthorisationRolesRequest other = (ChangeAuthorisationRolesRequest) o;
        return rolesToRemove.equals(other.rolesToRemove) && rolesToAdd.equals(other.rolesToAdd);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        result.append(", remove=").append(rolesToRemove).append(", add=").append(rolesToAdd);
    }
}
