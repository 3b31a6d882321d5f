package com.dortaria.diffusion.server.security.authentication.model;

import java.util.Set;

/**
 * Methods relating to where to obtain default system authorisations.
 *
 */
public interface DefaultRoles {

    /**
     * Get the default roles for a principal.
     *
     * @param principal the principal
     * @return the default roles for the principal
     */
    Set<String> forPrincipal(String principal);

}
