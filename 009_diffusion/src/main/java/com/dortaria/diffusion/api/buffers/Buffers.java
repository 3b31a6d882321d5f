package com.dortaria.diffusion.api.buffers;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;

import java.util.List;

/**
 * Buffers manages the set of buffer pools used by Diffusion APIs.
 * <p>
 * Note: This class cannot be instantiated; all its methods are static.
 */
public final class Buffers
{
    /** Default tidy interval for buffers, in seconds */
    public static final int DEFAULT_TIDY_INTERVAL = 60; // 1 minute

    /**
     * Private constructor to prevent instantiation of this (static) class.
     */
    private Buffers()
    {
    }

    /**
     * Retrieves diffusion buffer pool by name.
     *
     * @param poolName name of diffusion buffer pool
     * @return the diffusion buffer pool with the given name
     */
    public static BufferPool getPool(
        String poolName)
    {
        // Every method of this class delegates to ByteBuffers, which holds the actual pool state.
        return ByteBuffers.getPool(poolName);
    }

    /**
     * Retrieves diffusion buffer pool by buffer size.
     *
     * @param poolSize buffer size of diffusion buffer pool required
     * @return the diffusion buffer pool for the given buffer size
     */
    public static BufferPool getPool(
        int poolSize)
    {
        return ByteBuffers.getPool(poolSize);
    }

    /**
     * Creates a diffusion buffer pool.
     *
     * @param name the name for the new diffusion buffer pool
     * @param size the capacity in bytes of the buffers in the new pool
     * @return a diffusion buffer pool
     * @throws APIException if diffusion buffer pool was not created
     */
    public static BufferPool createPool(
        String name,
        int size)
        throws APIException
    {
        // Any failure to create the pool is reported by ByteBuffers as an APIException.
        return ByteBuffers.addPool(name, size);
    }

    /**
     * Creates a diffusion buffer pool of the specified bufferType.
     *
     * @param name the name for the new diffusion buffer pool
     * @param bufferType the buffer type
     * @param bufferSize the size, in bytes, of the buffers in the new pool
     * @return the new diffusion buffer pool
     * @throws APIException if no diffusion buffer pool was created
     */
    public static BufferPool createPool(
        String name,
        BufferType bufferType,
        int bufferSize)
        throws APIException
    {
        return ByteBuffers.addPool(name, bufferType, bufferSize);

    }

    /**
     * Retrieves diffusion buffer pool to be used by default.
     *
     * @return the default diffusion buffer pool
     */
    public static BufferPool getDefaultPool()
    {
        return ByteBuffers.getDefaultPool();
    }

    /**
     * Sets diffusion buffer pool to be used by default.
     *
     * @param defaultPool pool to be allocated as default
     */
    public static void setDefaultPool(
        BufferPool defaultPool)
    {
        // The pool must be a ByteBufferPool. Any other BufferPool implementation fails with a
        // ClassCastException before the default is changed. A null pool passes the cast unchanged.
        ByteBuffers.setDefaultPool((ByteBufferPool)defaultPool);
    }

    /**
     * Retrieves diffusion buffer pool used by default for load messages.
     *
     * @return The diffusion buffer pool used for load messages
     */
    public static BufferPool getDefaultLoadMessagePool()
    {
        return ByteBuffers.getDefaultLoadPool();
    }

    /**
     * Sets diffusion buffer pool to be used by default for load messages.
     *
     * @param defaultPool diffusion buffer pool to be used for load messages
     */
    public static void setDefaultLoadMessagePool(
        BufferPool defaultPool)
    {
        // The same ByteBufferPool cast applies here, so other BufferPool implementations are
        // rejected with a ClassCastException.
        ByteBuffers.setDefaultLoadPool((ByteBufferPool)defaultPool);
    }

    /**
     * Retrieves diffusion buffer pool used by default for delta messages.
     *
     * @return The diffusion buffer pool used for delta messages
     */
    public static BufferPool getDefaultDeltaMessagePool()
    {
        return ByteBuffers.getDefaultDeltaPool();
    }

    /**
     * Sets diffusion buffer pool used by default for delta messages.
     *
     * @param defaultPool diffusion buffer pool to be used for delta messages
     */
    public static void setDefaultDeltaMessagePool(
        BufferPool defaultPool)
    {
        // The same ByteBufferPool cast applies here, so other BufferPool implementations are
        // rejected with a ClassCastException.
        ByteBuffers.setDefaultDeltaPool((ByteBufferPool)defaultPool);
    }

    /**
     * Returns the default buffer type that will be used when creating a
     * new buffer if a pool is not available.
     *
     * @return the default buffer type.
     */
    public static BufferType getDefaultBufferType()
    {
        return ByteBuffers.getDefaultBufferType();
    }

    /**
     * Sets the default buffer type to use when creating a new buffer if a
     * pool is not available.
     *
     * @param bufferType DIRECT for native direct buffers,
     *     HEAP for heap based
     */
    public static void setDefaultBufferType(
        BufferType bufferType)
    {
        // This type applies only when a buffer is created without a pool.
        ByteBuffers.setDefaultBufferType(bufferType);
    }

    /**
     * Retrieves the list of pools.
     *
     * @return the list of pools.
     */
    public static List<BufferPool> getPools()
    {
        return ByteBuffers.getPools();
    }

    /**
     * Sets the tidy interval (in seconds) at which the pools are tidied.
     *
     * @param tidyInterval the tidy interval in seconds.
     */
    public static void setTidyInterval(
        int tidyInterval)
    {
        // The interval is in seconds, the same unit as DEFAULT_TIDY_INTERVAL.
        ByteBuffers.setTidyInterval(tidyInterval);
    }

    /**
     * Returns the tidy interval (in seconds).
     *
     * @return the number of seconds between two tidies of the pools.
     */
    public static int getTidyInterval()
    {
        return ByteBuffers.getTidyInterval();
    }

}
