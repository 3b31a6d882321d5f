/*
 * Extends the model-applying command processor so that each command is also written out through a
 * SystemAuthenticationDSLWriter wrapped around the given CommandWriter. The base class's final
 * command methods call these hooks only after the model accepts the change, so rejected commands
 * write nothing. A password change is written as a removal of the principal followed by a full
 * re-add. Password verification has no hook and writes nothing.
 */
package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationDSLWriter;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModelImpl;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class is an extension of {@link SystemAuthenticationCommandsToModel} that writes out changes
 * as well as applying them to the model. This uses the
 * {@link com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationDSLWriter} DSL writer.
 *
 * e.g. applies then writes.
 */
@NotThreadSafe
final class SystemAuthenticationCommandsToModelAndWriter extends SystemAuthenticationCommandsToModel {
    /**
     * Created once in the constructor around the supplied CommandWriter; every hook writes through
     * it.
     */
    private final SystemAuthenticationDSLWriter theWriter;

    /**
     * Constructor.
     *
     * @param model the authentication model
     * @param writer the command writer
     */
    /* package */ SystemAuthenticationCommandsToModelAndWriter(
        MutableSystemAuthenticationModel model,
        CommandWriter writer) {
        super(model);
        theWriter = new SystemAuthenticationDSLWriter(writer);
    }

    @Override
    protected void onAddPrincipal(Principal principal) {
        // Used for plain adds, encrypted adds and password changes alike, because the base class
        // passes the Principal returned by the model. For a password change this runs after the
        // removal record.
        SystemAuthenticationModelImpl.writePrincipal(theWriter, principal);
    }

    @Override
    protected void onAssignRoles(String principalName, Set<String> roles) {
        theWriter.assignRoles(principalName, roles);
    }

    @Override
    protected void onRemovePrincipal(String principalName) {
        theWriter.removePrincipal(principalName);
    }

    @Override
    protected void onAllowAnonymousConnections(Set<String> roles) {
        // An empty role set is written in the form with no roles. For example, an empty set gives
        // the no-argument command, while {"CLIENT"} gives the form that lists the roles.
        if (roles.isEmpty()) {
            theWriter.allowAnonymousConnections();
        }
        else {
            theWriter.allowAnonymousConnections(roles);
        }
    }

    @Override
    protected void onDenyAnonymousConnections() {
        theWriter.denyAnonymousConnections();
    }

    @Override
    protected void onAbstainAnonymousConnections() {
        theWriter.abstainAnonymousConnections();
    }

    @Override
    protected void onTrustClientProposedPropertyIn(String propertyName, Set<String> values) {
        theWriter.trustClientProposedPropertyIn(propertyName, values);
    }

    @Override
    protected void onTrustClientProposedPropertyMatches(String propertyName, String regex) {
        theWriter.trustClientProposedPropertyMatches(propertyName, regex);
    }

    @Override
    protected void onIgnoreClientProposedProperty(String propertyName) {
        theWriter.ignoreClientProposedProperty(propertyName);
    }
}
