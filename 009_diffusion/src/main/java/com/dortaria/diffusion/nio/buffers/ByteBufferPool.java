package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.BufferType;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.management.Manageable;

import java.nio.ByteBuffer;

/**
 * Abstract class used for exposing types of {@link ByteBuffer}s.
 * 
 * @see ByteBuffers
 */
public abstract class ByteBufferPool implements Comparable<ByteBufferPool>, BufferPool, ByteBufferPoolMBean, Manageable {

    /**
     * Pool name
     */
    private String theName;

    /**
     * Buffer type
     */
    private ByteBufferType thePoolType;

    /**
     * Number of bytes for each buffer in the pool
     */
    private int theBufferSize;

    /**
     * Min buffers to keep.
     * Cannot be set below 0.
     */
    private int theCoreSize = 0;

    /**
     * Time milliseconds for buffers to be kept for.
     * Cannot be set below 0.
     */
    private int theRetention = 0;

    /**
     * This pool still a valid reference?
     */
    boolean thisIsActive = true;

    /**
     * The default message encoding
     */
    private Encoding theDefaultMessageEncoding = Encoding.NONE;

    /**
     * Create a buffer pool.
     * 
     * @param name
     *            Buffer Pool name
     * @param type
     *            Type used in the buffer
     * @param bufferSize
     *            The number of bytes used in each buffer in the pool
     * @throws APIException
     */
    public ByteBufferPool(String name, BufferType type, int bufferSize) throws APIException {
        theName = name;
        // Only the type is checked. Name and buffer size are stored as given.
        if (type == null) {
            throw new APIException("Buffer Pool type not specified");
        }

        // Any type other than DIRECT maps to the HEAP implementation.
        thePoolType = ByteBufferType.forType(type);
        theBufferSize = bufferSize;
    }

    /**
     * @return the buffer pool name
     */
    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getManagementName() {
        return getName();
    }

    @Override
    public String getManagementType() {
        return "Buffer Pool";
    }

    /**
     * Get a buffer from the pool. The following is a subset of the causes for a null return:
     * 
     * <ul>
     * <li>invalid buffer pool name
     * <li>buffer disabled
     * <li>no buffers / timeout
     * </ul>
     * @return an empty {@link PoolBuffer} or <b>null</b>
     * @throws DiffusionException
     */
    public abstract PoolBuffer getBuffer()
        throws DiffusionException;

    /**
     * Get a buffer from the pool. The following is a subset of the causes for a null return:
     * 
     * <ul>
     * <li>invalid buffer pool name
     * <li>buffer disabled
     * <li>no buffers / timeout
     * </ul>
     * 
     * @return an empty {@link ByteBuffer}
     * @throws DiffusionException
     */
    public abstract ByteBuffer getByteBuffer()
        throws DiffusionException;

    /**
     * Create an instance of the internal buffer of the pool.
     * 
     * @return an empty buffer ready to be used on a server or client.
     */
    ByteBuffer createNativeBuffer() {
        // Every call allocates a new buffer of the pool's size. The pool type decides between
        // direct and heap memory.
        return thePoolType.createBuffer(theBufferSize);
    }

    /**
     * @param buffer
     *            to be returned to the pool
     */
    abstract void returnByteBuffer(ByteBuffer buffer);

    /**
     * Called on a regular schedule to discard old buffers from the pool
     */
    abstract void tidy();

    /* ------------------------- ByteBufferPoolMBean ---------------------------- */

    @Override
    public int getBufferSize() {
        return theBufferSize;
    }

    /**
     * Get the native {@link BufferType} of this pool
     * 
     * @return the native type
     */
    @Override
    public BufferType getBufferType() {
        return thePoolType.getType();
    }

    @Override
    public String getType() {
        return thePoolType.toString();
    }

    @Override
    public int getCoreSize() {
        return theCoreSize;
    }

    @Override
    public void setCoreSize(int coreSize) {
        // Negative values are ignored and the previous core size is kept.
        if (coreSize >= 0) {
            theCoreSize = coreSize;
        }
    }

    @Override
    public int getRetention() {
        return theRetention;
    }

    @Override
    public void setRetention(int retention) {
        // Negative values are ignored and the previous retention is kept.
        if (retention >= 0) {
            theRetention = retention;
        }
    }

    /**
     * Disable this pool
     */
    void disable() {
        // This only clears the flag. Subclasses in this package read the flag to decide whether to
        // serve buffers.
        thisIsActive = false;
    }

    /**
     * Is this a cache?
     * 
     * @return <b>true</b> if {@link ByteBuffer}s are cached by this pool
     */
    boolean isCached() {
        // Pools that keep returned buffers override this to return true.
        return false;
    }

    @Override
    public int compareTo(ByteBufferPool pool) {
        // Pools are ordered by buffer size, smallest first. Name breaks ties, so pools of equal
        // size still sort distinctly and consistently.
        int mySize = getBufferSize();
        int theirSize = pool.getBufferSize();

        if (mySize < theirSize) {
            return -1;
        } else if (mySize > theirSize) {
            return 1;
        }

        return getName().compareTo(pool.getName());
    }

    @Override
    public String toString() {
        // For example, a pool named "small" with 1024 byte buffers prints "small(1024)".
        return getName() + "(" + getBufferSize() + ")";
    }

    /**
     * Set the default {@link Encoding} to use for service connected with this pool
     *
     * @param encoding
     *            to use
     */
    @Override
    public void setDefaultEncoding(Encoding encoding) {
        theDefaultMessageEncoding = encoding;
    }

    /**
     * @return the default message encoding to  use
     */
    @Override
    public Encoding getDefaultEncoding() {
        return theDefaultMessageEncoding;
    }
}
