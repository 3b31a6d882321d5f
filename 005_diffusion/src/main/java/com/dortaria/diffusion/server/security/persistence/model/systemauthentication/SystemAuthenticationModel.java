package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Map;
import java.util.Set;

/**
 * A system authentication model.
 *
 */
public interface SystemAuthenticationModel extends Model {

    /**
     * Returns a {@link Principal} for the given name.
     *
     * @param name name.
     * @return a {@link Principal} for the given name, or null.
     */
    Principal getPrincipal(String name);

    /**
     * Returns an immutable map that contains the system principals.
     *
     * @return the system principals.
     */
    Map<String, Principal> getPrincipals();

    /**
     * Returns the action to take for anonymous connections.
     *
     * @return the action.
     */
    SystemAuthenticationControl.AnonymousConnectionAction getAnonymousAction();

    /**
     * Returns the roles that should be assigned to sessions connected
     * anonymously.
     *
     * @return the session roles for anonymous sessions.
     */
    Set<String> getRolesForAnonymousSessions();

    /**
     * Returns the configured system authentication property validation.
     *
     * @return system authentication property validation.
     */
    public PropertyValidation getPropertyValidation();
}
