package com.dortaria.diffusion.client.security.authentication;

import java.util.Map;
import java.util.Set;

/**
 * The result of authentication.
 *
 * @see AuthenticationHandler
 *
 * <p>This is deprecated.
 */
@Deprecated
public interface AuthenticationResult {

    /**
     * Additional roles to grant the user.
     */
    Set<String> getAdditionalRoles();

    /**
     * Additional properties to assign to the user.
     */
    Map<String, String> getAdditionalProperties();
}
