package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to change the authorisation roles of the sessions that a filter
 * selects: the roles to remove, then the roles to add.
 */
@Immutable
public final class ChangeAuthorisationRolesFilterRequest {

    private final String filter;
    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesFilterRequest(
        String filter,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) {
        this.filter = filter;
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    public String getFilter() {
        return filter;
    }

    public Set<String> getRolesToRemove() {
        return rolesToRemove;
    }

    public Set<String> getRolesToAdd() {
        return rolesToAdd;
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, rolesToRemove, rolesToAdd);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeAuthorisationRolesFilterRequest)) {
            return false;
        }
        final ChangeAuthorisationRolesFilterRequest other = (ChangeAuthorisationRolesFilterRequest) o;
        return filter.equals(other.filter) &&
            rolesToRemove.equals(other.rolesToRemove) &&
            rolesToAdd.equals(other.rolesToAdd);
    }

    @Override
    public String toString() {
        return "ChangeAuthorisationRolesFilterRequest [" + filter + ", remove=" + rolesToRemove +
            ", add=" + rolesToAdd + "]";
    }
}
