/*
 * Describes one named thread pool with a thread count and a queue size. The name is checked once
 * in the constructor and never changes, and both numbers are set through failIfLocked and
 * checkRange.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;

public final class ThreadPoolConfigImpl extends ConfigImpl
    implements ThreadPoolConfig {

    private final String theName;
    /**
     * Defaults are 5 threads and queue size 2000. Both setters use 0 as the lower bound, so 0 is
     * accepted and -1 is rejected.
     */
    private int theSize = 5;
    private int theQueueSize = 2000;

    public ThreadPoolConfigImpl(String name)
        throws ConfigException {
        theName = checkAndTrim("Thread Pool definition name", name);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public void setSize(int size) throws ConfigException {
        failIfLocked();
        theSize = checkRange("Thread pool size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getSize() {
        return theSize;
    }

    @Override
    public void setQueueSize(int size) throws ConfigException {
        failIfLocked();
        theQueueSize = checkRange(
            "Thread Pool queue size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getQueueSize() {
        return theQueueSize;
    }
}
