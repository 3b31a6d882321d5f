package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler;
import com.dortaria.diffusion.api.threads.ThreadService;

import java.util.concurrent.Executor;

/**
 * The base implementation for a thread pool.
 *
 */
abstract class BaseThreadPool
    implements Executor, ThreadPool, Manageable, BaseThreadPoolMBean {

    private final String theName;

    private int theCoreSize;

    private int theMaximumSize;

    private final int thePriority;

    private long theKeepAliveTime;

    private ThreadPoolRejectionHandler theRejectionHandler = null;

    private final static ThreadPoolRejectionHandler DEFAULT_REJECTION_HANDLER = new ThreadService.CallerRunsRejectionPolicy();

    /**
     * Constructor
     *
     * @param name
     * @param coreSize
     * @param maximumSize
     * @param priority
     * @param keepAliveTime
     */
    BaseThreadPool(
        String name,
        int coreSize,
        int maximumSize,
        int priority,
        long keepAliveTime) throws APIException {

        theName = name;

        if (name == null || name.trim().length() == 0) {
            throw new APIException("Pool name must be specified");
        }

        theCoreSize = coreSize;
        if (theCoreSize < 0) {
            throw new APIException("Core pool size may not be negative");
        }

        theMaximumSize = maximumSize;
        if (theMaximumSize <= 0) {
            theMaximumSize = Integer.MAX_VALUE;
        }

        if (theCoreSize > theMaximumSize) {
            throw new APIException("Core size may not exceeed maximum");
        }

        thePriority = priority;

        if (thePriority > Thread.MAX_PRIORITY) {
            throw new APIException(
                "Thread priority "
                    + thePriority
                    + " is greater than maximum ("
                    + Thread.MAX_PRIORITY
                    + ")");
        }

        if (thePriority < Thread.MIN_PRIORITY) {
            throw new APIException(
                "Thread priority "
                    + thePriority
                    + " is less than minimum ("
                    + Thread.MIN_PRIORITY
                    + ")");
        }

        theKeepAliveTime = keepAliveTime;
        if (theKeepAliveTime < 0) {
            throw new APIException("Invalid keep alive time");
        }
    }

    /**
     * Get the name of the pool
     *
     * @return the name
     */
    @Override
    public final String getName() {
        return theName;
    }

    /**
     * @see com.dortaria.diffusion.api.management.Manageable#getManagementType()
     */
    @Override
    public final String getManagementType() {
        return "Thread Pool";
    }

    /**
     * @see com.dortaria.diffusion.api.management.Manageable#getManagementName()
     */
    @Override
    public final String getManagementName() {
        return theName;
    }

    /**
     * Get the core pool size
     *
     * @return the core size
     */
    @Override
    public final int getCoreSize() {
        return theCoreSize;
    }

    /**
     * Set the core pool size
     *
     * @param coreSize
     */
    @Override
    public void setCoreSize(int coreSize) {
        if (coreSize < 0) {
            return;
        }

        if (coreSize > theMaximumSize) {
            return;
        }

        theCoreSize = coreSize;
    }

    /**
     * Get the maximum size
     *
     * @return the maximum size
     */
    @Override
    public final int getMaximumSize() {
        return theMaximumSize;
    }

    /**
     * Set the maximum pool size
     *
     * @param maximumSize
     */
    @Override
    public void setMaximumSize(int maximumSize) {
        if (maximumSize == 0) {
            theMaximumSize = Integer.MAX_VALUE;
        } else {
            if (maximumSize < theCoreSize) {
                return;
            }

            theMaximumSize = maximumSize;
        }
    }

    /**
     * Get the priority of the pool threads
     *
     * @return the priority
     */
    @Override
    public final int getPriority() {
        return thePriority;
    }

    /**
     * Get the keep alive time - the amount of time a thread should be kept
     * alive when there are no tasks to perform
     *
     * @return the keep alive time in milliseconds
     */
    @Override
    public final long getKeepAlive() {
        return theKeepAliveTime;
    }

    /**
     * Set the keep alive time - the amount of time a thread should be kept
     * alive when there are no tasks to perform
     *
     * @param keepAliveTime
     */
    @Override
    public void setKeepAlive(long keepAliveTime) {
        if (keepAliveTime < 0) {
            return;
        }

        theKeepAliveTime = keepAliveTime;
    }

    /**
     * Set the rejection handler to use in the event the queue is full
     *
     * @param handler
     */
    @Override
    public final void setRejectionHandler(ThreadPoolRejectionHandler handler) {
        theRejectionHandler = handler;
    }

    /**
     * Return the current rejection handler
     *
     * @return the rejection handler
     */
    @Override
    public final ThreadPoolRejectionHandler getRejectionHandler() {
        return theRejectionHandler;
    }


    /**
     * Return the rejection handler that should be used if the task could not be
     * queued.
     *
     * @return the handler to use
     */
    protected final ThreadPoolRejectionHandler getRejectionHandlerToUse() {
        if (theRejectionHandler == null) {
            return DEFAULT_REJECTION_HANDLER;
        }
        return theRejectionHandler;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append(getManagementType()).append(" ").append(getManagementName());
        sb.append(" [core=").append(getCoreSize());
        sb.append(", max=").append(getMaximumSize());
        sb.append(", queue=");

        final int maxQueue = this.getQueueMaximumSize();
        if (maxQueue == 0) {
            sb.append("unbounded");
        } else {
            sb.append(maxQueue);
        }

        if (theKeepAliveTime > 0) {
            sb.append(", keep alive=").append(theKeepAliveTime);
        }

        sb.append("]");

        return sb.toString();
    }

}
