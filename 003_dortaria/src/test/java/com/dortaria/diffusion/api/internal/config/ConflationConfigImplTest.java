/*
 * Checks that a conflation policy added under a padded name can be removed by that same name.
 */
package com.dortaria.diffusion.api.internal.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.api.config.ConflationPolicyConfig.Mode;

import org.junit.jupiter.api.Test;

/**
 * Conflation policies, which are kept by their trimmed names.
 */
class ConflationConfigImplTest {

    @Test
    void removesAPolicyByTheNameItWasAddedWith() throws Exception {
        final ConflationConfigImpl config = new ConflationConfigImpl(null);
        config.addPolicy(" p ", Mode.REPLACE);

        // Removal by the untrimmed name must find the policy, and the lookup by the trimmed name
        // then shows it is gone.
        assertNotNull(config.removePolicy(" p "));
        assertNull(config.getPolicy("p"));
    }
}
