/*
 * Checks that script builders derive new builders rather than changing themselves: two commands
 * added to the same base builder each produce a script holding the base command plus only their
 * own, while the base script stays unchanged.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.ScriptBuilder;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ServiceLocator;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The system authentication store's script builder.
 */
class SystemAuthenticationControlImplTest {

    @Test
    void twoScriptsDerivedFromOneBuilderKeepOnlyTheirOwnCommands() {
        final InternalSession session = stub(InternalSession.class, Map.of(
            "getServiceLocator", stub(ServiceLocator.class, Map.of())));
        final ScriptBuilder base =
            new SystemAuthenticationControlImpl(null, session).scriptBuilder().denyAnonymousConnections();

        final ScriptBuilder adding = base.addPrincipal("fred", "secret", Set.of());
        final ScriptBuilder removing = base.removePrincipal("bob");

        assertEquals("deny anonymous connections", base.script());
        // Scripts join their commands with a newline, and principal names and passwords appear in
        // single quotes; the empty role set adds nothing after the password.
        assertEquals("deny anonymous connections\nadd principal 'fred' 'secret'", adding.script());
        assertEquals("deny anonymous connections\nremove principal 'bob'", removing.script());
    }
}
