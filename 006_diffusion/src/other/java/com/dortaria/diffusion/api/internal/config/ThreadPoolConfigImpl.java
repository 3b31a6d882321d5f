/*
 * Describes one named thread pool under a threads configuration: its sizes, keep-alive, thread
 * priority, an optional rejection handler class name and at most one listener. Every setter calls
 * failIfLocked before changing state, and setLocked forwards the lock to the listener when one
 * exists. As a result, a locked pool can neither change its numbers nor gain or lose a listener.
 * The name is trimmed and checked once, in the constructor, and cannot change afterwards.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadPoolListenerConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;

/**
 * An implementation of the ThreadPoolConfig configuration.
 *
 */
public final class ThreadPoolConfigImpl extends ConfigImpl implements ThreadPoolConfig
{
    private final ThreadsConfig theOwner;

    private final String theName;
    /**
     * Defaults are core 5, maximum 10, queue 20, keep-alive 0 and normal thread priority. Each
     * size setter checks its value only against its own range, which runs from 0 up to
     * Integer.MAX_VALUE.
     */
    private int theCoreSize = 5;
    private int theMaxSize = 10;
    private int theQueueSize = 20;
    private long theKeepAlive = 0;
    private int thePriority = Thread.NORM_PRIORITY;
    /**
     * Null until setThreadPoolListener succeeds, and null again after removeThreadPoolListener.
     */
    private ThreadPoolListenerConfigImpl theListener = null;
    private String theRejectionHandlerClass = null;

    /**
     * Constructor.
     *
     * @param owner
     *            the threads configuration
     * @param name
     *            the thread pool name
     * @exception ConfigException
     *                if the configuration is invalid.
     */
    public ThreadPoolConfigImpl(final ThreadsConfig owner, final String name) throws ConfigException
    {
        theOwner = owner;
        theName = checkAndTrim("Thread Pool definition name", name);
    }

    @Override
    public void setLocked(final boolean locked)
    {
        super.setLocked(locked);
        // The listener is optional, so it is locked only when present. A listener cannot be
        // attached while the pool is locked, because setThreadPoolListener calls failIfLocked
        // first.
        if (theListener != null)
        {
            theListener.setLocked(locked);
        }
    }

    @Override
    public ThreadsConfig getThreads()
    {
        return theOwner;
    }

    @Override
    public String getName()
    {
        return theName;
    }

    @Override
    public void setCoreSize(final int size) throws ConfigException
    {
        failIfLocked();
        theCoreSize = checkRange("Thread Pool core size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getCoreSize()
    {
        return theCoreSize;
    }

    @Override
    public void setMaximumSize(final int size) throws ConfigException
    {
        failIfLocked();
        theMaxSize = checkRange("Thread Pool maximum size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumSize()
    {
        return theMaxSize;
    }

    @Override
    public void setQueueSize(final int size) throws ConfigException
    {
        failIfLocked();
        theQueueSize = checkRange("Thread Pool queue size", size, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getQueueSize()
    {
        return theQueueSize;
    }

    @Override
    public void setKeepAlive(final long keepAlive) throws ConfigException
    {
        failIfLocked();
        theKeepAlive = checkRange("Thread pool keep alive", keepAlive, 0, Long.MAX_VALUE);
    }

    @Override
    public long getKeepAlive()
    {
        return theKeepAlive;
    }

    @Override
    public void setPriority(final int priority) throws ConfigException
    {
        failIfLocked();
        // Bounded by Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, which are 1 and 10 in the JDK.
        thePriority = checkRange("Thread Pool thread priority", priority, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
    }

    @Override
    public int getPriority()
    {
        return thePriority;
    }

    @Override
    public ThreadPoolListenerConfig setThreadPoolListener(
        final String className, final int lowerThreshold,
        final int upperThreshold) throws ConfigException
    {
        failIfLocked();
        // Only one listener is allowed, so replacing it means calling removeThreadPoolListener
        // first. The listener constructor trims the class name and requires 0 <= lower < upper,
        // with upper at least 1. For example, 5 and 10 pass while 10 and 10 throw, and a throw
        // there leaves theListener null.
        if (theListener != null)
        {
            throw new ConfigException("Listener already defined");
        }
        theListener = new ThreadPoolListenerConfigImpl(this, className, lowerThreshold, upperThreshold);
        return theListener;
    }

    @Override
    public ThreadPoolListenerConfig removeThreadPoolListener() throws ConfigException
    {
        failIfLocked();

        // Returns the listener that was removed, or null when none was set.
        final ThreadPoolListenerConfig listener = theListener;
        theListener = null;
        return listener;
    }

    @Override
    public ThreadPoolListenerConfig getThreadPoolListener()
    {
        return theListener;
    }

    @Override
    public void setRejectionHandlerClass(final String className) throws ConfigException
    {
        failIfLocked();
        theRejectionHandlerClass = className;
    }

    @Override
    public String getRejectionHandlerClass()
    {
        return theRejectionHandlerClass;
    }
}
