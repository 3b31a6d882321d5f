package com.dortaria.diffusion.threads;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Thread local direct byte buffers, shared per type key and size.
 */
public final class ThreadLocalBuffers
    extends
        ThreadLocal<ByteBuffer> {

    /**
     * Map to hold instances.
     */
    private static HashMap<String, ThreadLocalBuffers>
        theInstances =
            new HashMap<>();

    /**
     * Factory class for retrieving an instance.
     *
     * @param typeKey
     *            Some sort of unique key for the type that uses this class
     * @param size
     *            Size to assign to the thread local
     * @return Single instance
     */
    public static final ThreadLocalBuffers getInstance(
                                                       String
                                                           typeKey,
                                                       int
                                                           size) {
        // One instance is shared per key and size, so key "Msg" with size 1024 maps to "Msg:1024".
        // Each thread then gets its own buffer from that instance.
        String
            key =
                new StringBuilder().append(typeKey).append(":").append(size)
                    .toString();
        ThreadLocalBuffers
            instance;
        synchronized(ThreadLocalBuffers.class) {
            instance =
                theInstances.get(key);
            if(instance == null) {
                instance = new ThreadLocalBuffers(size);
                theInstances.put(key, instance);
            }
        }
        return instance;
    }

    /**
     * Size of buffer.
     */
    private int
        theSize;

    /**
     * Constructor.
     *
     * @param size
     *            Size to assign to the thread local
     */
    private ThreadLocalBuffers(
                               int
                                   size) {
        theSize = size;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.ThreadLocal#initialValue()
     */
    @Override
    protected ByteBuffer initialValue() {
        try {
            // Each thread allocates its direct buffer on first get. If allocation throws an
            // Exception, null becomes that thread's stored value.
            return ByteBuffer.allocateDirect(theSize);
        } catch(Exception
            ex) {
            return null;
        }
    }

}
