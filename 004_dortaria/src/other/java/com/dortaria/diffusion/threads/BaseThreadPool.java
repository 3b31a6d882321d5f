package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler;
import com.dortaria.diffusion.api.threads.ThreadService;

abstract class BaseThreadPool implements ThreadPool, BaseThreadPoolMBean {

    private final String theName;
    private int theCoreSize;
    private int theMaximumSize;
    private long theKeepAliveTime;

    private ThreadPoolRejectionHandler theRejectionHandler = null;

    private static final ThreadPoolRejectionHandler DEFAULT_REJECTION_HANDLER = new ThreadService.CallerRunsRejectionPolicy();

    /**
     * Basic constructor to make checks and initialise parameters
     * 
     * @param name the name of the thread pool
     * @param coreSize the initial size of the pool.
     * 
     * @param maximumSize the maxiumum size of the pool.<br>
     * If this value is 0 or less, then the maximum size is unbounded (Integer.MAX_VALUE).
     * 
     * @param keepAliveTime the time, in milliseconds, that idle threads will stay alive
     * for before they can be collected.  If this value is negative, then an exception is thrown
     * 
     * @throws APIException if invalid parameters are supplied
     */
    BaseThreadPool( String name, int coreSize, int maximumSize, long keepAliveTime ) throws APIException {

        theName = name;

        // Blank names, including whitespace only, are rejected as well as null.
        if( name == null || (name.trim().length() == 0) ) {
            throw new APIException( "Pool name must be specified" );
        }

        theCoreSize = coreSize;

        if( theCoreSize < 0 ) {
            throw new APIException( "Core pool size may not be negative" );
        }

        theMaximumSize = maximumSize;

        // This happens before the core-size check, so a non-positive maximum never causes a
        // rejection. Any non-negative core passes against Integer.MAX_VALUE.
        if( theMaximumSize <= 0 ) {
            theMaximumSize = Integer.MAX_VALUE;
        }

        if( theCoreSize > theMaximumSize ) {
            throw new APIException( "Core size may not exceeed maximum" );
        }

        theKeepAliveTime = keepAliveTime;

        if( theKeepAliveTime < 0 ) {
            throw new APIException( "Invalid keep alive time" );
        }

    }

    /** 
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getName()
     * @return the name of the pool
     */
    @Override
    public final String getName() {
        return theName;
    }

    /** 
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getCoreSize()
     */
    @Override
    public final int getCoreSize() {
        return theCoreSize;
    }

    /** 
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setCoreSize(int)
     */
    @Override
    public void setCoreSize( int size ) {

        // Unlike the constructor, invalid sizes are silently ignored here rather than thrown.
        if( size < 0 ) {
            return;
        }

        /* 
        ** Maximum must not be less than core
        */
        if( size > theMaximumSize ) {
            /* Do nothing */
            return;
        }

        theCoreSize = size;

    }

    @Override
    public final int getMaximumSize() {
        return theMaximumSize;
    }

    @Override
    public void setMaximumSize( int size ) {
        // 0 means unbounded. A negative size is always ignored, because the core size is never
        // negative. This differs from the constructor, where any non-positive maximum means
        // unbounded.
        if( size == 0 ) {
            theMaximumSize = Integer.MAX_VALUE;
        } else if( size < theCoreSize ) {
            return;
        } else {
            theMaximumSize = size;
        }
    }


    @Override
    public final int getPriority() {
        return Thread.NORM_PRIORITY;
    }

    @Override
    public final long getKeepAlive() {
        return theKeepAliveTime;
    }

    @Override
    public void setKeepAlive( long keepAlive ) {
        // A negative keep alive is ignored, while the constructor throws for it.
        if( keepAlive < 0 ) {
            return;
        }
        theKeepAliveTime = keepAlive;
    }

    @Override
    public final void setRejectionHandler( ThreadPoolRejectionHandler rejectionHandler ) {
        theRejectionHandler = rejectionHandler;
    }

    @Override
    public final ThreadPoolRejectionHandler getRejectionHandler() {
        return theRejectionHandler;
    }

    /**
     * getRejectionHandler may return null, but execution always gets a handler, defaulting to
     * caller-runs.
     */
    protected final ThreadPoolRejectionHandler getRejectionHandlerToUse() {
        if( theRejectionHandler == null ) {
            return DEFAULT_REJECTION_HANDLER;
        }

        return theRejectionHandler;
    }

    /** 
     * @see java.lang.Object#toString()
     * @return A printable representation of this pool
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder( 100 );

        sb.append( getName() );
        sb.append( " [core=" );
        sb.append( getCoreSize() );
        sb.append( ", max=" );
        sb.append( getMaximumSize() );
        sb.append( ", queue=" );

        // A queue maximum of 0 is shown as unbounded. Keep alive is shown only when it is
        // positive.
        final int maxQueue = getQueueMaximumSize();
        if( maxQueue == 0 )
            sb.append( "unbounded" );
        else
            sb.append( maxQueue );

        if( theKeepAliveTime > 0 ) {
            sb.append( ", keep alive=" ).append( theKeepAliveTime );
        }

        sb.append( ']' );
        return sb.toString();
    }
}
