/*
 * Checks that a role given only default path permissions keeps those defaults on a path where the
 * store assigns permissions to another role. The test writes a Security.store into a temporary etc
 * directory and builds a SecurityStoreImpl with a PermissionIndexesImpl over it. It starts the
 * store only after the index exists, so the index must pick up the model that start loads, not one
 * read when it was built.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PermissionIndexesImplTest {

    @TempDir
    Path home;

    @Test
    void aRoleWithoutAssignmentOnAnIsolatedPathHasItsDefaultPathPermissions() throws Exception {
        // The store file is read from the etc directory, which must exist before it is written.
        Files.createDirectories(home.resolve("etc"));
        // A first language version store: the upgrade isolates "a".
        Files.writeString(home.resolve("etc/Security.store"),
            "set \"CLIENT\" default path permissions [ READ_TOPIC ]\n" +
            "set \"ADMIN\" path \"a\" permissions [ UPDATE_TOPIC ]\n");
        // Supplies home, etc and empty properties; the licence, ext and keystore paths are null.
        BootstrapConfig config = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        // DirectoriesImpl derives the store's directories from the bootstrap and a default server
        // config.
        SecurityStoreImpl store = new SecurityStoreImpl(config, new DirectoriesImpl(config, new ServerConfigImpl()));
        PermissionIndexesImpl indexes = new PermissionIndexesImpl(store);
        store.start();

        // "a/b" lies under "a", where only ADMIN has an assignment. CLIENT's answer therefore
        // comes from its defaults, READ_TOPIC, and not from UPDATE_TOPIC. Set.copyOf ignores order
        // and duplicates in the returned permissions.
        assertEquals(Set.of(PathPermission.READ_TOPIC),
            Set.copyOf(indexes.getPathPermissionIndex().get("CLIENT", "a/b")));
    }
}
