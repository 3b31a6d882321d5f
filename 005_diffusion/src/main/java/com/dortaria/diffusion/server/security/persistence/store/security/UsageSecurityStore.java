/*
 * Provides a fixed, in-memory security model for the USAGE_CLIENT role, built once in the
 * constructor and handed to AbstractUsageStore. USAGE_CLIENT gets the VIEW_SERVER global
 * permission and an empty set of path permissions. Every other map and set passed to the model is
 * empty.
 */
package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.persistence.model.security.CycleException;
import com.dortaria.diffusion.server.security.persistence.model.security.RoleHierarchyImpl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModelImpl;
import com.dortaria.diffusion.server.security.persistence.store.AbstractUsageStore;

import java.util.Collections;

/**
 * An implementation of {@link UpdatableSecurityStore} that gives the USAGE_CLIENT role permission to view the server state.
 *
 */
public class UsageSecurityStore
    extends AbstractUsageStore<SecurityModel>
    implements UpdatableSecurityStore {

    /**
     * Constructor.
     */
    public UsageSecurityStore() throws CycleException {
        // The model's arguments are positional, so their order must follow the SecurityModelImpl
        // constructor. The role hierarchy is built from an empty map, so no role includes another
        // and no cycle can form from it, even though CycleException is declared.
        super(
            "Usage Security",
            new SecurityModelImpl(
                Collections.emptySet(),
                ImmutableSet.<String>of("USAGE_CLIENT"),
                Collections.singletonMap(
                    "USAGE_CLIENT",
                    ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER)),
                Collections.<String, ImmutableEnumSet<PathPermission>>singletonMap(
                    "USAGE_CLIENT",
                    ImmutableEnumSet.<PathPermission>empty()),
                Collections.emptyMap(),
                new RoleHierarchyImpl(Collections.<String, java.util.Set<String>>emptyMap()),
                Collections.<String, String>emptyMap(),
                Collections.<String>emptySet()
            )
        );
    }
}
