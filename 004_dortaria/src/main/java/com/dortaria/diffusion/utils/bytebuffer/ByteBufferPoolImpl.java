/*
 * Keeps reusable direct byte buffers in up to 32 pools indexed by slot, each holding buffers of
 * one capacity. provide first polls the slot chosen for the requested size, which creates that
 * slot's pool on first use, and otherwise allocates a new direct buffer of the slot's full
 * capacity. release offers a direct buffer back to its slot and frees it when no pool exists or
 * the pool is full. An instance Account, and optionally the shared GLOBAL_ACCOUNT, counts every
 * allocation and free. No method synchronizes, so an instance must be confined to one thread or
 * guarded by its caller.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the byte buffers according to the capacity.
 */
@NotThreadSafe
/*package*/ class ByteBufferPoolImpl implements ManagedByteBufferPool {

    private static final Logger LOG = LoggerFactory.getLogger(ByteBufferPoolImpl.class);
    public static final Parameters BUFFER_POOL_DEFAULTS = new Parameters();

    /**
     * Indexed by slot; an entry stays null until poll asks for that slot, and offer never creates
     * one.
     */
    private final Pool[] pools = new Pool[32];
    private final Parameters parameters;
    private final Account account = new Account();
    /**
     * Lets destroy free the pools at most once, whether it is called directly or from finalize.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    /*package*/ static final Account GLOBAL_ACCOUNT = new Account();

    /*package*/ static final boolean GLOBAL_POOL_ACCOUNTING = Boolean.getBoolean("diffusion.global_pool_accounting");

    /**
     * Construct an instance.
     *
     * @param parameters of the pool
     */
    /*package*/ ByteBufferPoolImpl(Parameters parameters) {
        this.parameters = parameters;
    }

    private ByteBuffer allocate(int capacity) {
        // GLOBAL_ACCOUNT is shared by every instance and updated only when the
        // diffusion.global_pool_accounting system property was true when the class loaded.
        if (GLOBAL_POOL_ACCOUNTING) {
            GLOBAL_ACCOUNT.allocate();
        }
        // Every new direct buffer passes through here so both accounts count it; the matching
        // freed calls are in release and Pool.destroy.
        this.account.allocate();
        return ByteBuffer.allocateDirect(capacity);
    }

    @Override
    public ByteBuffer provide(int minimumCapacity) {
        // Polling first also creates the slot's pool, so a later release of a buffer allocated
        // below has a pool to go back to.
        ByteBuffer existing = poll(minimumCapacity);
        if (existing != null) {
            return existing;
        }

        // Allocates the slot's full capacity rather than the requested amount, so all buffers in
        // one slot share a capacity, as Pool.offer asserts.
        final ByteBuffer allocated = allocate(poolCapacityFor(slotFor(this.parameters.capacityFor(minimumCapacity))));
        if (LOG.isTraceEnabled()) {
            LOG.trace("provide({}) allocated {}", minimumCapacity, allocated);
        }
        return allocated;
    }

    protected final ByteBuffer poll(int minimumCapacity) {
        // The request is first raised to the configured minimum, so small requests share the
        // minimum's slot.
        Pool pool = ensurePool(slotFor(this.parameters.capacityFor(minimumCapacity)));
        ByteBuffer result = pool.poll();
        if (LOG.isTraceEnabled()) {
            LOG.trace("poll({}) -> {} from {}", minimumCapacity, result, this);
        }
        return result;
    }

    /**
     * Place a buffer in the pool for later reuse.
     *
     * @param buffer to be used again
     * @return true if the buffer has been accepted
     */
    protected final boolean offer(ByteBuffer buffer) {
        assert buffer.isDirect() : buffer;

        // The slot comes from the buffer's actual capacity, which for buffers made by provide is a
        // full slot capacity.
        Pool existing = this.pools[slotFor(buffer.capacity())];

        if (LOG.isTraceEnabled()) {
            LOG.trace("offer({}) to {}", buffer, this);
        }

        if (existing != null) {
            return existing.offer(buffer);
        }

        // No pool for this slot means poll was never called for it, so release frees the buffer.
        return false;
    }

    @Override
    public final void release(ByteBuffer used) {
        // Heap buffers are ignored entirely, neither pooled nor counted. A direct buffer rejected
        // by offer is freed at once and counted as freed; one that is accepted belongs to the pool
        // again, so the caller must not use it afterwards.
        if (used.isDirect() && !this.offer(used)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("discarded {}", used);
            }
            FreeDirectByteBuffer.freeDirectBuffer(used);
            this.account.freed();
            if (GLOBAL_POOL_ACCOUNTING) {
                GLOBAL_ACCOUNT.freed();
            }
        }
    }

    /**
     * The pool for the specified slot. If there isn't one it is created.
     *
     * @param slot for the pool
     * @return the pool
     */
    private Pool ensurePool(int slot) {
        Pool existing = this.pools[slot];
        if (existing != null) {
            return existing;
        }

        // Creating a pool also preallocates getInitialPerCapacity buffers of the slot's capacity,
        // each counted as allocated.
        Pool newPool = new Pool(poolCapacityFor(slot));
        this.pools[slot] = newPool;

        return newPool;
    }

    /**
     * Calculate the slot in which a buffer of the specified capacity is stored.
     *
     * @param capacity of buffer
     * @return slot for storage of buffer
     */
    private static int slotFor(int capacity) {
        assert capacity > 0 : capacity;
        // The slot is DiffusionMath.highestBit of capacity - 1, so capacities that give the same
        // value share one pool; the assert keeps that argument at zero or more.
        return DiffusionMath.highestBit(capacity - 1);
    }

    /**
     * @param slot of the pool
     * @return the maximum capacity of this pool
     */
    /*package*/ static int poolCapacityFor(int slot) {
        // 1 << 31 would overflow to Integer.MIN_VALUE, so the top slot uses Integer.MAX_VALUE
        // instead; slot 10, for example, gives 1024.
        return slot == 31 ? Integer.MAX_VALUE : 1 << slot;
    }

    /**
     * Release the resources.
     */
    public final void destroy() {
        // Only the first call proceeds; buffers currently handed out to callers are not freed
        // here, only those held in a pool.
        if (this.destroyed.compareAndSet(false, true)) {
            LOG.trace("destroying {}", this);
            for (int i = 0; i < this.pools.length; ++i) {
                Pool pool = this.pools[i];
                if (pool != null) {
                    pool.destroy();
                }
            }
            LOG.trace("destroyed  {}", this);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(256);
        // Produces text such as name[+5,-2 Pool(4k 3/unlimited 10/2/0)], listing only slots that
        // have a pool.
        sb.append(this.parameters.getName());
        sb.append('[');
        sb.append(this.account);
        for (Pool p : this.pools) {
            if (p != null) {
                sb.append(' ');
                sb.append(p);
            }
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * A pool of buffers.
     */
    @NotThreadSafe
    private final class Pool {

        /** The maximum capacity of buffers in this pool. */
        private final int capacity;
        /**
         * Used as a stack: offer pushes and poll takes from the same end, so the most recently
         * released buffer is reused first.
         */
        private final Deque<ByteBuffer> stack;
        /**
         * Hit, miss and drop counters are plain fields and are only read by toString.
         */
        private long cacheHits;
        private long cacheMisses;
        private long dropped;

        /**
         * Pool of buffers.
         *
         * @param capacity maximum capacity of buffers in this pool.
         */
        /*package*/ Pool(int capacity) {
            this.capacity = capacity;

            // Preallocated buffers count as allocated in the accounts even though no caller asked
            // for them.
            int initialBuffers = ByteBufferPoolImpl.this.parameters.getInitialPerCapacity();

            this.stack = new ArrayDeque<>(initialBuffers);

            for (int i = 0; i < initialBuffers; ++i) {
                this.stack.add(allocate(capacity));
            }

            LOG.trace("allocated ({})", this);
        }

        /*package*/ ByteBuffer poll() {
            ByteBuffer buffer = this.stack.poll();
            if (buffer != null) {
                ++this.cacheHits;
                return buffer;
            }

            ++this.cacheMisses;
            return null;
        }

        /*package*/ boolean offer(ByteBuffer buffer) {
            assert capacity == buffer.capacity() : buffer;

            // Accepts buffers until the stack holds maximumPerCapacity of them; with the default
            // Integer.MAX_VALUE every buffer is kept. clear resets position and limit so the next
            // caller gets the whole capacity, but it leaves the contents in place.
            if (this.stack.size() < ByteBufferPoolImpl.this.parameters.getMaximumPerCapacity()) {
                buffer.clear();
                this.stack.push(buffer);
                return true;
            }

            // Counted as dropped; release then frees the buffer.
            ++this.dropped;
            return false;
        }

        /*package*/ void destroy() {
            LOG.trace("destroy({})", this);
            // Drains the stack, freeing each buffer once and counting it as freed in both
            // accounts.
            for (ByteBuffer buffer = this.stack.poll(); buffer != null; buffer = this.stack.poll()) {
                FreeDirectByteBuffer.freeDirectBuffer(buffer);
                if (GLOBAL_POOL_ACCOUNTING) {
                    GLOBAL_ACCOUNT.freed();
                }
                ByteBufferPoolImpl.this.account.freed();
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(128);
            sb.append("Pool(");
            // Capacities of 1024 or more are shown in whole kilobytes, so 4096 appears as 4k.
            if (this.capacity < 1024) {
                sb.append(this.capacity).append(' ');
            } else {
                sb.append(this.capacity / 1024).append("k ");
            }
            sb.append(this.stack.size()).append('/');
            sb.append(ByteBufferPoolImpl.this.parameters.getMaximumPerCapacity() == Integer.MAX_VALUE ? "unlimited" :
                      Integer.toString(ByteBufferPoolImpl.this.parameters.getMaximumPerCapacity()));
            sb.append(' ').append(
                this.cacheHits).append('/').append(this.cacheMisses).append('/').append(this.dropped).append(')');
            return sb.toString();
        }
    }

    /**
     * Parameters for a buffer pool.
     */
    @Immutable
    public static final class Parameters {

        private final int initialPerCapacity;
        private final int maximumPerCapacity;
        private final int minimumCapacity;
        private final String name;

        /**
         * Defaults: no preallocation, no limit per slot, a minimum capacity of 1 and a fixed name.
         */
        private Parameters() {
            this(0, Integer.MAX_VALUE, 1, "ByteBufferPoolImpl");
        }

        private Parameters(int initialPerCapacity, int maximumPerCapacity,
                           int minimumCapacity, String name) {
            this.initialPerCapacity = initialPerCapacity;
            this.maximumPerCapacity = maximumPerCapacity;
            this.minimumCapacity = minimumCapacity;
            this.name = name;
        }

        /**
         * Minimum capacity, before rounding for slot.
         *
         * @param c minimum capacity
         * @return new set of parameters
         */
        public Parameters minimumCapacity(int c) {
            // Clamped to at least 1 so capacityFor never yields zero or a negative value, which
            // slotFor's assert forbids.
            return new Parameters(this.initialPerCapacity, this.maximumPerCapacity,
                                  Math.max(1, c), this.name);
        }

        /**
         * How many buffers of each capacity in the pool initially?
         *
         * @param c number of buffers
         * @return new set of parameters
         */
        public Parameters initialPerCapacity(int c) {
            return new Parameters(c, this.maximumPerCapacity, this.minimumCapacity, this.name);
        }

        /**
         * How many buffers of each capacity to keep in the pool?
         *
         * @param c number of buffers
         * @return new set of parameters
         */
        public Parameters maximumPerCapacity(int c) {
            return new Parameters(this.initialPerCapacity, c, this.minimumCapacity, this.name);
        }

        /**
         * Name to use in logging.
         *
         * @param myname name to distinguish this pool
         * @return new parameters
         */
        public Parameters name(String myname) {
            return new Parameters(this.initialPerCapacity, this.maximumPerCapacity,
                                  this.minimumCapacity, myname);
        }

        /*package*/ int getInitialPerCapacity() {
            return this.initialPerCapacity;
        }

        /*package*/ int getMaximumPerCapacity() {
            return this.maximumPerCapacity;
        }

        /*package*/ String getName() {
            return this.name;
        }

        /**
         * Raises a request to the configured minimum: with minimumCapacity 64, a request for 10
         * becomes 64 while 100 stays 100.
         */
        int capacityFor(int minimumRequested) {
            return Math.max(minimumRequested, this.minimumCapacity);
        }
    }

    @Override
    public final Statistics statistics() {
        // Returns the live account, so later allocations and frees show through the same object.
        return this.account;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees pooled buffers if the pool is collected without destroy being called; the
        // destroyed flag makes this do nothing after an explicit destroy.
        destroy();
        super.finalize();
    }

    /**
     * Accounting record.
     */
    @ThreadSafe
    /* package */ static final class Account implements Statistics {

        /**
         * Atomic so updates to the shared GLOBAL_ACCOUNT from pools used on different threads are
         * not lost.
         */
        private final AtomicLong allocated;
        private final AtomicLong freed;

        /*package*/ void allocate() {
            this.allocated.incrementAndGet();
        }

        /*package*/ void freed() {
            this.freed.incrementAndGet();
        }

        /*package*/ long getAllocated() {
            return this.allocated.get();
        }

        /*package*/ long getFreed() {
            return this.freed.get();
        }

        private Account(long alloc, long free) {
            this.allocated = new AtomicLong(alloc);
            this.freed = new AtomicLong(free);
        }

        private Account() {
            this(0L, 0L);
        }

        @Override
        public Statistics add(Statistics acc) {
            // Returns a new snapshot of the sum and leaves both operands unchanged; +5,-2 plus
            // +1,-1 gives +6,-3.
            Account toadd = (Account) acc;
            final Account ret = new Account(this.allocated.get(), this.freed.get());
            ret.allocated.addAndGet(toadd.getAllocated());
            ret.freed.addAndGet(toadd.getFreed());
            return ret;
        }

        @Override
        public long delta() {
            // Buffers allocated but not yet freed, including those held in pools; +6,-3 gives 3.
            return this.allocated.get() - this.freed.get();
        }

        @Override
        public String toString() {
            return "+" + this.allocated + ",-" + this.freed;
        }

    }
}
