package com.dortaria.diffusion.api.buffers;

import com.dortaria.diffusion.api.message.Encoding;

/**
 * This interface represents a byte buffer pool.
 */
public interface BufferPool
{
    /** Default retention period in seconds */
    public static final int DEFAULT_RETENTION_PERIOD = 600;  // 10 minutes

    /**
     * Returns the name of this pool.
     *
     * @return the name of this pool.
     */
    public String getName();

    /**
     * Returns the buffer type for this pool.
     *
     * @return the buffer type for this pool (DIRECT or HEAP)
     */
    public BufferType getBufferType();

    /**
     * Returns the buffer size for this pool.
     *
     * @return The buffer size for this pool.
     */
    public int getBufferSize();

    /**
     * Sets the minimum number of buffers retained in this pool.
     *
     * @param size  minimum number of buffers to retain in the pool
     */
    public void setCoreSize(int size);

    /**
     * Returns the minimum number of buffers retained in this pool.
     *
     * @return the minimum number of buffers retained in this pool.
     */
    public int getCoreSize();

    /**
     * Sets the retention time (in seconds) for this pool.
     * This is the maximum amount of time a buffer will be retained if not used.
     *
     * @param retention retention time, in seconds
     */
    public void setRetention(int retention);

    /**
     * Returns the retention time for this pool.
     *
     * @return the retention time for this pool.
     */
    public int getRetention();

    /**
     * Returns the current number of buffers in this pool (i.e. in use or in
     * the pooled list).
     *
     * @return The current number of buffers in this pool.
     */
    public int getSize();

    /**
     * Returns the current number of buffers in this pool in use.
     *
     * @return the current number of buffers in this pool in use.
     */
    public int getNumberInUse();


    /**
     * Sets the default encoding for buffers returned from this pool.
     *
     * @param encoding Encoding to be used for buffers acquired from this pool.
     */
    public void setDefaultEncoding(
        Encoding encoding);

    /**
     * Gets the default encoding for buffers returned from this pool.
     *
     * @return the default encoding for buffers returned from this pool
     */
    public Encoding getDefaultEncoding();
}
