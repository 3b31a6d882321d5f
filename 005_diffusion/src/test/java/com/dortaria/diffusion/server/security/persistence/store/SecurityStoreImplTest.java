/*
 * Tests how SecurityStoreImpl handles its file against a temporary home. The helpers build a fresh
 * bootstrap and Directories for each store, so two stores in one test act as the server before and
 * after a restart, sharing nothing but the files on disk. One test traces the store moving from
 * etc to the persistence directory and an update surviving a restart. The other checks that a
 * script that does not parse and a stored file that does not parse are each rejected with the
 * store's own exception types.
 */
package com.dortaria.diffusion.server.security.persistence.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.DirectoriesImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security store as the server starts it: read from {@code etc}, kept in the persistence
 * directory, updated by scripts and read again after a restart.
 */
class SecurityStoreImplTest {

    @TempDir
    Path home;

    /**
     * A default ServerConfigImpl, so the persistence directory is derived from home, as
     * home/persistence.
     */
    private Directories directories(BootstrapConfig config) {
        return new DirectoriesImpl(config, new ServerConfigImpl());
    }

    /**
     * Only home, etc and the empty properties have values; the other paths are null.
     */
    private BootstrapConfig bootstrap() {
        return new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
    }

    @Test
    void movesTheStoreFromEtcAndKeepsUpdatesAcrossARestart() throws Exception {
        Files.createDirectories(home.resolve("etc"));
        Files.writeString(home.resolve("etc/Security.store"),
            "set \"ADMIN\" permissions [ CONTROL_SERVER ]\n");
        BootstrapConfig config = bootstrap();

        SecurityStoreImpl store = new SecurityStoreImpl(config, directories(config));
        store.start();
        // start moves the file rather than copying it, so a later start reads only the persistence
        // copy.
        assertFalse(Files.exists(home.resolve("etc/Security.store")));
        assertTrue(Files.exists(home.resolve("persistence/Security.store")));
        // The model holds exactly the one role set by the file.
        assertEquals(Set.of("ADMIN"), store.getModel().getGlobalAssignments().keySet());

        // The update must be written to the persisted file, because the restarted store sees
        // nothing else.
        store.update("set \"OPERATOR\" permissions [ VIEW_SERVER ]");

        // A new instance over the same directories stands for a server restart.
        SecurityStoreImpl restarted = new SecurityStoreImpl(config, directories(config));
        restarted.start();
        assertEquals(Set.of("ADMIN", "OPERATOR"),
            restarted.getModel().getGlobalAssignments().keySet());
    }

    @Test
    void refusesAStoreThatDoesNotParseAndAnUpdateThatDoesNot() throws Exception {
        BootstrapConfig config = bootstrap();
        SecurityStoreImpl empty = new SecurityStoreImpl(config, directories(config));
        // No Security.store is written here, yet start succeeds with an empty store. It must also
        // create the persistence directory, or the writeString below would fail.
        empty.start();
        // An unparseable script is refused with UpdateStoreException.
        assertThrows(UpdateStoreException.class, () -> empty.update("set nonsense"));

        // Replaces the persisted file with content that does not parse.
        Files.writeString(home.resolve("persistence/Security.store"), "set nonsense\n");
        SecurityStoreImpl broken = new SecurityStoreImpl(config, directories(config));
        // Construction succeeds; the failure comes only from start, as StoreException.
        assertThrows(StoreException.class, broken::start);
    }
}
