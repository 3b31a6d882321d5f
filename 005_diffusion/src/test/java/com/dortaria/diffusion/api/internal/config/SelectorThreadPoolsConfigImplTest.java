package com.dortaria.diffusion.api.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A configured selector thread pool may take the name of the built-in default pool.
 */
class SelectorThreadPoolsConfigImplTest {

    @Test
    void aPoolNamedAsTheBuiltInPoolReplacesIt() throws Exception {
        final SelectorThreadPoolsConfigImpl config = new SelectorThreadPoolsConfigImpl();

        config.addPool("SelectorThreadPool", 4);

        assertEquals("SelectorThreadPool", config.getDefaultPool());
        assertEquals(4, config.getPool("SelectorThreadPool").getSize());
    }
}
