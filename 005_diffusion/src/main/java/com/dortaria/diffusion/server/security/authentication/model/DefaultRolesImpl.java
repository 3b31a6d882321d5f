package com.dortaria.diffusion.server.security.authentication.model;

import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Defines a mechanism for obtaining default roles for a principal.
 *
 */
@Immutable
public final class DefaultRolesImpl implements DefaultRoles {

    private final SecurityStore store;

    /**
     * Constructor.
     *
     * @param store the security store backend for default roles.
     */
    public DefaultRolesImpl(SecurityStore store) {
        this.store = store;
    }

    @Override
    public Set<String> forPrincipal(String principal) {
        // An empty name marks an anonymous session. Any other value, including null, gets the
        // named defaults.
        if ("".equals(principal)) {
            return store.getModel().getDefaultAnonymousRoles();
        } else {
            return store.getModel().getDefaultNamedRoles();
        }
    }
}
