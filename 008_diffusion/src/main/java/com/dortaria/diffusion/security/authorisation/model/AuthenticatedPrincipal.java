package com.dortaria.diffusion.security.authorisation.model;

import java.util.Set;

/**
 * A principal that has been authenticated, with the roles assigned to it.
 */
public interface AuthenticatedPrincipal {

    /**
     * @return the principal's name
     */
    String getPrincipal();

    /**
     * @return the roles assigned to the principal
     */
    Set<String> getAssignedRoles();
}
