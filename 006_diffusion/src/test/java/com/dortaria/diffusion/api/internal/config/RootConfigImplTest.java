/*
 * Checks that once a config is locked, removeMultiplexer throws ConfigException and leaves the
 * multiplexer in place.
 */
package com.dortaria.diffusion.api.internal.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.config.ConfigException;

import org.junit.jupiter.api.Test;

/**
 * The root configuration once it is locked.
 */
class RootConfigImplTest {

    @Test
    void keepsAMultiplexerOfALockedConfig() throws Exception {
        final RootConfigImpl config = new ClientConfigImpl();
        config.addMultiplexer("m");
        // Locking comes after the add, so the multiplexer exists before its removal is refused.
        config.setLocked(true);

        assertThrows(ConfigException.class, () -> config.removeMultiplexer("m"));
        assertNotNull(config.getMultiplexer("m"));
    }
}
