/*
 * Calling BootstrapConfigImpl.create with empty properties must throw an IllegalArgumentException
 * whose message names etc/license.lic made absolute against the working directory, so the expected
 * path depends on where the test runs.
 */
package com.dortaria.diffusion.configuration;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The start's bootstrap configuration when run from the classes folder without diffusion.home.
 */
class BootstrapConfigImplTest {

    @Test
    void takesTheHomeAboveTheClassesFolder() {
        final IllegalArgumentException refused =
            assertThrows(IllegalArgumentException.class, () -> BootstrapConfigImpl.create(new Properties()));
        assertTrue(refused.getMessage().contains(Paths.get("etc", "license.lic").toAbsolutePath().toString()),
            refused.getMessage());
    }
}
