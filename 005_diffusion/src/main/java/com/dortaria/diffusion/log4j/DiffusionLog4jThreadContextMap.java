package com.dortaria.diffusion.log4j;

import org.apache.logging.log4j.spi.DefaultThreadContextMap;

/**
 * The thread context map that the server names to Log4j 2 (system property
 * {@code log4j2.threadContextMap}) before logging starts. Keeps a map per
 * thread, so context put by one thread is not seen by others.
 */
public final class DiffusionLog4jThreadContextMap extends DefaultThreadContextMap {

    /**
     * Constructor; Log4j creates the map with this.
     */
    public DiffusionLog4jThreadContextMap() {
        super(true);
    }
}
