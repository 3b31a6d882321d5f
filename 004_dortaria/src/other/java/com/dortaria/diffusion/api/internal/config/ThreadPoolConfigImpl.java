/*
 * Describes one named thread pool: core and maximum size, queue size, keep-alive, an optional
 * listener with queue thresholds, and a rejection handler class name. The name is fixed at
 * construction, and every setter calls failIfLocked before changing anything. At most one listener
 * exists at a time; ThreadPoolListenerConfigImpl builds and validates it, and it follows this
 * pool's lock state. Priority is taken only for the lock check and always reads back as 5.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadPoolListenerConfig;

/**
 * Thread Pool configuration for Diffusion.
 */
public final class ThreadPoolConfigImpl extends ConfigImpl implements ThreadPoolConfig {

    private final String theName;
    private int theCoreSize = 5;
    private int theMaxSize = 10;
    private int theQueueSize = 2000;
    private long theKeepAlive = 0L;
    /**
     * This is null until setThreadPoolListener succeeds, and null again after
     * removeThreadPoolListener.
     */
    private ThreadPoolListenerConfigImpl theListener = null;
    private String theRejectionHandlerClass = null;

    /**
     * Construct thread pool configuration with a name.
     *
     * @param name The thread pool name
     * @throws ConfigException If the name is null or empty
     */
    public ThreadPoolConfigImpl(String name)
        throws ConfigException {

        theName = checkAndTrim("Thread Pool definition name", name);
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // Passing the flag on keeps the listener's isLocked in step with the pool's.
        if (theListener != null) {
            theListener.setLocked(locked);
        }
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public void setCoreSize(int size)
        throws ConfigException {

        failIfLocked();
        // Core, maximum and queue sizes each need only to be 0 or more; core size is not compared
        // with maximum size here.
        theCoreSize = checkRange("Thread Pool core size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getCoreSize() {
        return theCoreSize;
    }

    @Override
    public void setMaximumSize(int size)
        throws ConfigException {

        failIfLocked();
        theMaxSize = checkRange("Thread Pool maximum size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumSize() {
        return theMaxSize;
    }

    @Override
    public void setQueueSize(int size)
        throws ConfigException {

        failIfLocked();
        theQueueSize = checkRange("Thread Pool queue size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getQueueSize() {
        return theQueueSize;
    }

    @Override
    public void setKeepAlive(long keepAlive)
        throws ConfigException {

        failIfLocked();
        // Zero is allowed, and it is also the default.
        theKeepAlive = checkRange("Thread pool keep alive", keepAlive, 0L, Long.MAX_VALUE);
    }

    @Override
    public long getKeepAlive() {
        return theKeepAlive;
    }

    @Override
    public void setPriority(int priority)
        throws ConfigException {

        // The argument is discarded after the lock check, and getPriority returns 5.
        failIfLocked();
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public ThreadPoolListenerConfig setThreadPoolListener(
        String className, int lowerThreshold, int upperThreshold)
        throws ConfigException {

        failIfLocked();
        // A second listener is refused rather than replacing the first, so
        // removeThreadPoolListener must be called first. The constructor then requires a non-empty
        // class name, a lower threshold of 0 or more, an upper threshold of 1 or more, and lower
        // below upper; for example, (10, 5) and (5, 5) both throw. If the constructor throws, no
        // listener is set.
        if (theListener != null) {
            throw new ConfigException("Listener already defined");
        }
        theListener = new ThreadPoolListenerConfigImpl(
            className, lowerThreshold, upperThreshold);
        return theListener;
    }

    @Override
    public ThreadPoolListenerConfig removeThreadPoolListener()
        throws ConfigException {

        failIfLocked();
        // Returns the removed listener, or null when none was set.
        ThreadPoolListenerConfig listener = theListener;
        theListener = null;
        return listener;
    }

    @Override
    public ThreadPoolListenerConfig getThreadPoolListener() {
        return theListener;
    }

    @Override
    public void setRejectionHandlerClass(String className)
        throws ConfigException {

        failIfLocked();
        // The class name is stored as given; null and empty strings are not rejected.
        theRejectionHandlerClass = className;
    }

    @Override
    public String getRejectionHandlerClass() {
        return theRejectionHandlerClass;
    }
}
