/*
 * Declares the management view of a thread pool: read-only counts and sizes, plus setters for core
 * size, maximum size and keep alive. DocumentedMBean gives the management type and object name
 * pattern, and each Description supplies the text shown for an attribute or operation.
 * BaseThreadPool implements this interface, so every pool built on it exposes these values.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

@DocumentedMBean( type = "ThreadPool", objectNameFormat = "com.dortaria.diffusion:type=ThreadPool,name=\"name\",server=\"server_name\"" )
@Description( "Management interface to the basic thread pool" )
public interface BaseThreadPoolMBean {

    /* The number of active threads */
    @Description( "The number of active threads" )
    int getActiveCount();

    @Description( "The number of threads to maintain" )
    int getCoreSize();

    @Description( "The largest number of threads that have simultaneously been in the pool" )
    int getLargestSize();

    @Description( "Maximum pool size" )
    int getMaximumSize();

    @Description( "The current number of threads in the pool" )
    int getSize();
    
    @Description( "The approximate total number of tasks that have ever been scheduled for execution" )
    long getTaskCount();

    @Description( "The size of the embedded task queue" )
    int getQueueSize();

    @Description( "The maximum queue size that the task queue can reach" )
    int getQueueMaximumSize();

    /**
     * Pools without a notification handler, such as BackgroundThreadPool, report 0 for both
     * thresholds.
     */
    @Description( "The upper queue size at which the notification handler will be notified" )
    int getQueueUpperThreshold();

    @Description( "The lower queue size at which the notification handler will be notified" )
    int getQueueLowerThreshold();

    /* 
    ** Management and monitoring interfaces
    */
    @Description( "New core pool size" )
    void setCoreSize( int coreSize );

    /**
     * BackgroundThreadPool overrides this to do nothing, so its maximum stays at
     * Integer.MAX_VALUE.
     */
    void setMaximumSize( int maximumPoolSize );

    @Description( "Keep-alive time in milliseconds" )
    long getKeepAlive();

    @Description( "Keep-alive time in milliseconds" )
    void setKeepAlive( long keepAliveTime );

}
