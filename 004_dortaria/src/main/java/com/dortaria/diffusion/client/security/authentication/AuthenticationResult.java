package com.dortaria.diffusion.client.security.authentication;

import java.util.Map;
import java.util.Set;

/**
 * The result of an authentication.
 * <P>Read only interface to access result of authentication.
 */
public interface AuthenticationResult {

    /**
     * Provide any additional client roles to be assigned to the authenticated session.
     * @return A set of additional roles.
     */
    Set<String> getAdditionalRoles();

    /**
     * Provide any additional properties to be set on the authenticated session.
     * @return the properties set during authentication.
     */
    Map<String, String> getAdditionalProperties();
}
