/*
 * Tests that SecurityDSLParser applies each command of a store script to a mutable security model,
 * reports a malformed command with its line number, and still applies the others.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityCommandsToModel;

import java.io.StringReader;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SecurityDSLParserTest {

    @Test
    void readsCommandsIntoTheModelAndSkipsAMalformedOne() throws Exception {
        MutableSecurityModelImpl model = new MutableSecurityModelImpl();
        // Three lines: global permissions for ADMIN, a path permission for CLIENT on a/b, and a
        // third that the test expects to be reported as an error.
        List<ErrorReport> errors = new SecurityDSLParser().readCommands(new StringReader(
            "set \"ADMIN\" permissions [ CONTROL_SERVER VIEW_SERVER ]\n" +
            "set \"CLIENT\" path \"a/b\" permissions [ READ_TOPIC ]\n" +
            "set \"A\" permissions [ READ_TOPIC ]\n"),
            new SecurityCommandsToModel(model));

        assertEquals(1, errors.size(), errors.toString());
        assertEquals(3, errors.get(0).getLine());

        SecurityModel result = model.toReadOnlyModel();
        // A has no global assignment, so the rejected command changed nothing.
        assertEquals(Set.of("ADMIN"), result.getGlobalAssignments().keySet());
        // copyOf turns the returned collection into an EnumSet so the two compare by elements; it
        // needs at least one element unless the collection is already an EnumSet.
        assertEquals(EnumSet.of(GlobalPermission.CONTROL_SERVER, GlobalPermission.VIEW_SERVER),
            EnumSet.copyOf(result.getGlobalAssignments().get("ADMIN")));
        assertEquals(Set.of("CLIENT"), result.getPathAssignments().keySet());
        assertEquals(EnumSet.of(PathPermission.READ_TOPIC),
            EnumSet.copyOf(result.getPathAssignments().get("CLIENT").get("a/b")));
        // A store in the first language version is upgraded: its permission paths are isolated.
        assertEquals(Set.of("a/b"), result.getIsolatedPaths());
    }
}
