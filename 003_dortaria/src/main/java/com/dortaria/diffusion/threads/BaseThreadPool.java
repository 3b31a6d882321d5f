package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler;
import com.dortaria.diffusion.api.threads.ThreadService;

/**
 * Base (common) functions providing thread pool operations shared by
 * thread pool implementations.
 */
abstract class BaseThreadPool
    implements ThreadPool, Manageable, BaseThreadPoolMBean {

    /** The pool name. */
    private final String theName;

    /** The core thread pool size. */
    private int theCoreSize;

    /** The maximum thread pool size. */
    private int theMaximumSize;

    /** The thread priority for this pool. */
    private final int thePriority;

    /** The thread keep alive time for this pool. */
    private long theKeepAliveTime;

    /** The {@link ThreadPoolRejectionHandler} for this pool. */
    private ThreadPoolRejectionHandler theRejectionHandler = null;

    /** The default {@link ThreadPoolRejectionHandler}. */
    private static final ThreadPoolRejectionHandler
    DEFAULT_REJECTION_HANDLER = new ThreadService.CallerRunsRejectionPolicy();

    /**
     * Constructor.
     *
     * @param name The pool name. Must not be null or empty.
     * @param coreSize The core number of threads that should
     *                 be allocated to this pool. Must not be negative.
     * @param maximumSize The maximum number of threads that can be
     *                 allocated to this pool. Zero or less means
     *                 unbounded.
     * @param priority The priority for threads created for this pool.
     *                 This must be in the range {@link Thread#MIN_PRIORITY}
     *                 to {@link Thread#MAX_PRIORITY}.
     * @param keepAliveTime The time for which threads remain alive after
     *                 completing processing a task. Must not be negative.
     *
     * @throws APIException If the pool is malformed.
     */
    BaseThreadPool(
        String name,
        int coreSize,
        int maximumSize,
        int priority,
        long keepAliveTime)
        throws APIException {

        theName = name;
        // A name of only whitespace is rejected. The field is assigned before the check, but the
        // exception prevents use of the object.
        if (name == null || name.trim().length() == 0) {
            throw new APIException("Pool name must be specified");
        }

        theCoreSize = coreSize;
        if (theCoreSize < 0) {
            throw new APIException("Core pool size may not be negative");
        }

        theMaximumSize = maximumSize;
        // Zero or a negative maximum means unbounded.
        if (theMaximumSize <= 0) {
            theMaximumSize = Integer.MAX_VALUE;
        }

        // This is checked after the maximum is normalised, so any non-negative core size passes
        // when the maximum given was zero or less.
        if (theCoreSize > theMaximumSize) {
            throw new APIException("Core size may not exceeed maximum");
        }

        thePriority = priority;
        // Accepted priorities are Thread.MIN_PRIORITY to Thread.MAX_PRIORITY, 1 to 10 inclusive.
        if (thePriority > Thread.MAX_PRIORITY) {
            throw new APIException("Thread priority " + thePriority
                + " is greater than maximum (" + Thread.MAX_PRIORITY + ")");
        }
        if (thePriority < Thread.MIN_PRIORITY) {
            throw new APIException("Thread priority " + thePriority
                + " is less than minimum (" + Thread.MIN_PRIORITY + ")");
        }

        theKeepAliveTime = keepAliveTime;
        if (theKeepAliveTime < 0) {
            throw new APIException("Invalid keep alive time");
        }
    }

    /* @see com.dortaria.diffusion.api.management.Manageable#getName() */
    @Override
    public final String getName() {
        return theName;
    }

    /* @see com.dortaria.diffusion.api.management.Manageable#getManagementType() */
    @Override
    public final String getManagementType() {
        return "Thread Pool";
    }

    /* @see com.dortaria.diffusion.api.management.Manageable#getManagementName() */
    @Override
    public final String getManagementName() {
        return theName;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#getCoreSize() */
    @Override
    public final int getCoreSize() {
        return theCoreSize;
    }


    /* @see com.dortaria.diffusion.api.threads.ThreadPool#setCoreSize(int) */
    @Override
    public void setCoreSize(int coreSize) {
        // sanity check
        if (coreSize < 0) {
            // Invalid values are silently ignored here, unlike in the constructor, which throws.
            return;
        }

        if (coreSize > theMaximumSize) {
            return;
        }

        theCoreSize = coreSize;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#getMaximumSize() */
    @Override
    public final int getMaximumSize() {
        return theMaximumSize;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#setMaximumSize(int) */
    @Override
    public void setMaximumSize(int maximumSize) {
        // Only zero means unbounded here. A negative value is always below the non-negative core
        // size and is ignored, whereas the constructor treats it as unbounded.
        if (maximumSize == 0) {
            // maximum size of zero means infinite (unbounded)
            theMaximumSize = Integer.MAX_VALUE;
        } else if (maximumSize < theCoreSize) {
            // sanity check, the maximum pool size should not be less
            // than the core size
            return;
        } else {
            // A maximum equal to the core size is accepted.
            theMaximumSize = maximumSize;
        }
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#getPriority() */
    @Override
    public final int getPriority() {
        return thePriority;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#getKeepAlive() */
    @Override
    public final long getKeepAlive() {
        return theKeepAliveTime;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#setKeepAlive(long) */
    @Override
    public void setKeepAlive(long keepAliveTime) {
        // A negative keep alive is silently ignored and the old value kept.
        if (keepAliveTime < 0) {
            return;
        }

        theKeepAliveTime = keepAliveTime;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#setRejectionHandler(com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler) */
    @Override
    public final void setRejectionHandler(
        ThreadPoolRejectionHandler handler) {

        // Null is accepted and restores the default handler through getRejectionHandlerToUse.
        theRejectionHandler = handler;
    }

    /* @see com.dortaria.diffusion.api.threads.ThreadPool#getRejectionHandler() */
    @Override
    public final ThreadPoolRejectionHandler getRejectionHandler() {
        return theRejectionHandler;
    }

    /**
     * Obtain the {@link ThreadPoolRejectionHandler} to use with this pool.
     * If the rejection handler for this pool is NULL then the default
     * thread pool rejection handler is used.
     *
     * @return The {@link ThreadPoolRejectionHandler}.
     */
    protected final ThreadPoolRejectionHandler
    getRejectionHandlerToUse() {

        // getRejectionHandler still returns null in this case. Only this method substitutes the
        // shared caller-runs default.
        if (theRejectionHandler == null) {
            return DEFAULT_REJECTION_HANDLER;
        } else {
            return theRejectionHandler;
        }
    }

    @Override
    public final String toString() {
        // 100 is only the initial capacity. Longer names simply grow the builder.
        StringBuilder sb = new StringBuilder(100);
        sb.append(getManagementType()).append(" ").append(getManagementName());
        sb.append(" [core=").append(getCoreSize());
        sb.append(", max=").append(getMaximumSize());
        sb.append(", queue=");
        int maxQueue = getQueueMaximumSize();
        // A queue maximum of 0 prints as "unbounded", for example "Thread Pool Inbound [core=3,
        // max=10, queue=unbounded]".
        if (maxQueue == 0) {
            sb.append("unbounded");
        } else {
            sb.append(maxQueue);
        }
        // A keep alive of 0 is left out of the text.
        if (theKeepAliveTime > 0) {
            sb.append(", keep alive=").append(theKeepAliveTime);
        }
        sb.append("]");
        return sb.toString();
    }
}
