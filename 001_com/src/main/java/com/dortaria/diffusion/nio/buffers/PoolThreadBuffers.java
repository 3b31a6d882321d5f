package com.dortaria.diffusion.nio.buffers;

import java.util.HashMap;

/**
 * A thread local for <code>PoolBuffer</code>
 * 
 *
 */
public class PoolThreadBuffers extends ThreadLocal<PoolBuffer> {
    /**
     * One thread local is maintained per type and pool
     */
    
    /** Current instances */
    
    private static HashMap<String, PoolThreadBuffers> theInstances = new HashMap<String, PoolThreadBuffers>();
    
    /**
     * Lookup the thread local which supplies buffers for the type and pool
     * 
     * @param aType
     * @param aPool
     * @return the appropriate thread local
     */
    public final static PoolThreadBuffers getInstance(String aType, ByteBufferPool aPool) {
       /**
        * Construct our key
        */
       String aKey = aType + ":" + aPool.getName();
       
       /**
        * Obtain our current one
        */
       PoolThreadBuffers aThreadLocal;
       synchronized(PoolThreadBuffers.class) {
           aThreadLocal = theInstances.get(aKey);
       }
       // The key joins type and pool name, e.g. type "in" with pool "p1" gives "in:p1"; pools
       // sharing a name share one thread local.
       if(aThreadLocal == null) {
           /**
            * We must create one. Sync on our class lock
            */
           synchronized(PoolThreadBuffers.class) {
               /**
                * Second check as we arrive in sync block
                */
               aThreadLocal = theInstances.get(aKey);
               // Check again under the lock so that two threads racing past the first check create
               // only one instance per key.
               if(aThreadLocal == null) {
                   /**
                    * Create an instance, and store it
                    */
                   aThreadLocal = new PoolThreadBuffers(aPool);
                   theInstances.put(aKey,aThreadLocal);
               }
           }
       }
       return aThreadLocal;
    }
    
    private ByteBufferPool thePool;
    
    /**
     * We don't want normal public constructor
     * 
     * @param aPool
     */
    private PoolThreadBuffers(ByteBufferPool aPool) {
        this.thePool = aPool;
    }
    
    /**
     * Create an initial value for our buffers, or null if it cannot be created
     */
    protected PoolBuffer initialValue() {
        try {
            // Each thread gets its own buffer, cached or not according to the pool.
            if(thePool.isCached())
                return new CachedPoolBuffer(thePool);
            else
                return new NonCachedPoolBuffer(thePool);
                
        }
        catch(Exception ex) {
            // A failed construction yields null for this thread, and ThreadLocal keeps that null,
            // so get() keeps returning null until remove() is called.
            return null;
        }
    }	
}
