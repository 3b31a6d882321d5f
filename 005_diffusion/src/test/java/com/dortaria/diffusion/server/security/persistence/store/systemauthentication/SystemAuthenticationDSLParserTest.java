/*
 * Feeds three lines of the system authentication language through SystemAuthenticationDSLParser
 * into a mutable model, using SystemAuthenticationCommandsToModel as the adapter between them. It
 * then checks the returned errors and a read-only copy of the model. Parse errors are returned as
 * a list rather than thrown, so the well-formed lines still reach the model while the malformed
 * one is reported.
 */
package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationDSLParser;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The system authentication grammar, read through its DSL parser into the model as the store joins
 * them.
 */
class SystemAuthenticationDSLParserTest {

    @Test
    void readsCommandsIntoTheModelAndReportsAMalformedOne() throws Exception {
        // The model needs password schemes to hash passwords; they are built from a default
        // handler config.
        MutableSystemAuthenticationModelImpl model = new MutableSystemAuthenticationModelImpl(
            new PasswordSchemesImpl(new SystemAuthenticationHandlerConfigImpl()));
        // The third line gives a principal with no password and no roles, so it is the malformed
        // one.
        List<ErrorReport> errors = new SystemAuthenticationDSLParser().readCommands(new StringReader(
            "add principal \"admin\" \"pw\" [ \"ADMINISTRATOR\" ]\n" +
            "allow anonymous connections [ \"CLIENT\" ]\n" +
            "add principal \"a\"\n"),
            new SystemAuthenticationCommandsToModel(model));

        // Exactly one error; errors.toString serves as the failure message so the report is
        // visible if the count differs.
        assertEquals(1, errors.size(), errors.toString());
        // Lines are numbered from 1, so the error on the third line reports 3.
        assertEquals(3, errors.get(0).getLine());

        SystemAuthenticationModel result = model.toReadOnlyModel();
        // "a" is absent: the malformed command adds nothing to the model.
        assertEquals(Set.of("admin"), result.getPrincipals().keySet());
        Principal admin = result.getPrincipal("admin");
        assertEquals(Set.of("ADMINISTRATOR"), admin.getRoles());
        // The password is kept as a hash; checkPassword verifies the plain text against it.
        assertTrue(admin.getPasswordHash().checkPassword("pw"));
        // The anonymous line sets both the ALLOW action and the roles such sessions get.
        assertEquals(AnonymousConnectionAction.ALLOW, result.getAnonymousAction());
        assertEquals(Set.of("CLIENT"), result.getRolesForAnonymousSessions());
    }
}
