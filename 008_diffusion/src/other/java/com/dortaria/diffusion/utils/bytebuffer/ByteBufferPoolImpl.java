/*
 * Pools direct ByteBuffers in up to 32 size classes, each holding buffers whose capacity is the
 * power of two given by poolCapacityFor. provide first polls the class for the requested capacity,
 * which is created on first use, and otherwise allocates a new direct buffer of that class's
 * capacity. release offers a direct buffer back to the class matching its capacity, and frees the
 * buffer when that class does not exist or is full. Every allocation and free is counted in a
 * per-instance Account, and also in a process-wide Account when a system property enables it.
 * Parameters is an immutable builder for the limits, and destroy frees every pooled buffer once.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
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

/**
 * A pool of direct ByteBuffers.  Non-Direct ByteBuffers are ignored.
 *
 * <p/>We keep number of pools equivalent to (log_2 maximum buffer size),
 * and each pool has a stack of buffers.  We choose which pool to use
 * based on (rounding up) the log of the desired buffer capacity
 *
 */
@NotThreadSafe
 class ByteBufferPoolImpl implements ManagedByteBufferPool {

    private static final Logger LOG = I18nLogger.getLogger(ByteBufferPoolImpl.class);

    static final Parameters BUFFER_POOL_DEFAULTS = new Parameters();

    /**
     * The index is the slot; the entry stays null until a poll for that slot calls ensurePool.
     */
    private final Pool[] pools = new Pool[32];

    private final Parameters parameters;

    private final Account account = new Account();

    /**
     * Makes destroy run at most once, for example when it is called explicitly and then again from
     * finalize.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    /*
    set with -Ddiffusion.global_pool_accounting=true
    */
    static final Account GLOBAL_ACCOUNT = new Account();
    /**
     * Read once when the class loads; GLOBAL_ACCOUNT is shared by all instances, which is why
     * Account uses atomic counters.
     */
    static final boolean GLOBAL_POOL_ACCOUNTING = ConfigurationUtils.getBooleanSystemProperty(
        "diffusion.global_pool_accounting");

    ByteBufferPoolImpl(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Each direct allocation is counted here, and each free is counted in release and
     * Pool.destroy, so delta gives buffers not yet freed.
     */
    private ByteBuffer allocate(int capacity) {
        if (GLOBAL_POOL_ACCOUNTING) {
            GLOBAL_ACCOUNT.allocate();
        }
        account.allocate();
        return ByteBuffer.allocateDirect(capacity);
    }

    @Override
    public ByteBuffer provide(int minimumCapacity) {

        ByteBuffer existing = poll(minimumCapacity);

        if (existing != null) {
            return existing;
        }

        // The capacity is rounded to the class size so that a released buffer maps to the same
        // slot and passes Pool.offer's capacity assertion.
        ByteBuffer allocated = allocate(poolCapacityFor(slotFor(parameters.capacityFor(minimumCapacity))));

        if (LOG.isTraceEnabled()) {
            LOG.trace("provide({}) allocated {}", minimumCapacity, allocated);
        }

        return allocated;
    }

    /**
     * Provide pooled buffer if possible.
     *
     * @param minimumCapacity desired minimum capacity
     *
     * @return pooled buffer or null
     */
    protected final ByteBuffer poll(int minimumCapacity) {

        ByteBuffer result;

        // Requests above the maximum capacity never create a Pool and always lead to a fresh
        // allocation in provide.
        if (minimumCapacity <= parameters.getMaximumCapacity()) {

            // Creating a pool here also pre-allocates initialPerCapacity buffers for it.
            Pool pool = ensurePool(slotFor(parameters.capacityFor(minimumCapacity)));

            result = pool.poll();

        }
        else {
            result = null;
        }

        // do this last, to avoid stats inversions
        if (LOG.isTraceEnabled()) {
            LOG.trace("poll({}) -> {} from {}", minimumCapacity, result, this);
        }

        return result;
    }

    /**
     * Offer buffer to pool.
     *
     * @param buffer to offer
     *
     * @return true if buffer is pooled, false if pool was full
     */
    protected final boolean offer(ByteBuffer buffer) {

        assert buffer.isDirect() : buffer;

        // The pool is looked up without ensurePool, so releasing a buffer never creates a pool.
        Pool existing = pools[slotFor(buffer.capacity())];

        LOG.trace("offer({}) to {}", buffer, this);

        if (existing != null) {

            return existing.offer(buffer);
        }
        else {

            return false;
        }
    }

    /**
     * Potentially release the buffer (may be pooled).
     *
     * @param buffer to release
     */
    @Override
    public final void release(ByteBuffer buffer) {

        /*
            only direct buffers are pooled or freed
         */
        if (buffer.isDirect()) {

            // A direct buffer that cannot be pooled is freed at once and counted; non-direct
            // buffers are left untouched and uncounted.
            if (!offer(buffer)) {

                LOG.trace("discarded {}", buffer);

                FreeDirectByteBuffer.freeDirectBuffer(buffer);

                account.freed();

                if (GLOBAL_POOL_ACCOUNTING) {
                    GLOBAL_ACCOUNT.freed();
                }
            }

        }
    }

    /**
     * Element of array - collection of buffers of similar (rounded-up) capacity.
     */
    @NotThreadSafe
    private final class Pool {

        private final int capacity;

        /**
         * push and poll both work at the head, so the buffer returned most recently is handed out
         * first.
         */
        private final Deque<ByteBuffer> stack;

        // these counters are for manual performance tuning

        private long cacheHits;
        private long cacheMisses;
        private long dropped;

        Pool(int capacity) {

            this.capacity = capacity;

            int initialBuffers = parameters.getInitialPerCapacity();
            stack = new ArrayDeque<>(initialBuffers);

            // Each pre-allocated buffer is counted by allocate, just like buffers made on demand.
            for (int i = 0; i < initialBuffers; i++) {

                stack.add(allocate(capacity));
            }

            LOG.trace("allocated ({})", this);
        }

        ByteBuffer poll() {
            ByteBuffer buffer = stack.poll();

            if (buffer != null) {

                ++cacheHits;
                return buffer;
            }
            else {
                ++cacheMisses;
                return null;
            }
        }

        boolean offer(ByteBuffer buffer) {

            assert capacity == buffer.capacity() : buffer;

            // The default limit of Integer.MAX_VALUE leaves the stack unbounded.
            if (stack.size() < parameters.getMaximumPerCapacity()) {

                // clear resets position and limit for the next user; the contents are not zeroed.
                buffer.clear();

                stack.push(buffer);

                return true;
            }
            else {
                ++dropped;
                return false;
            }
        }

        /**
         * Frees only buffers currently in the stack; buffers handed out by provide are not
         * touched.
         */
        void destroy() {
            ByteBuffer buffer;

            LOG.trace("destroy({})", this);

            while ((buffer = stack.poll()) != null) {

                FreeDirectByteBuffer.freeDirectBuffer(buffer);

                if (GLOBAL_POOL_ACCOUNTING) {
                    GLOBAL_ACCOUNT.freed();
                }
                account.freed();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);

            sb.append("Pool(");

            // For example, capacity 4096 with 3 buffers pooled, no limit, 10 hits, 2 misses and 0
            // drops prints "Pool(4k 3/unlimited 10/2/0)".
            if (capacity < 1024) {
                sb.append(capacity).append(' ');
            }
            else {
                sb.append(capacity / 1024).append("k ");
            }

            sb.append(stack.size()).append('/').append(parameters.getMaximumPerCapacity() == Integer.MAX_VALUE ?
                "unlimited" : Integer.toString(parameters.getMaximumPerCapacity())).append(' ').append(cacheHits).
                append('/').append(cacheMisses).
                append('/').append(dropped).append(')');
            return sb.toString();

        }
    }

    /**
     * Each setter returns a new instance. The defaults are no pre-allocation, unlimited buffers
     * per class, a minimum capacity of 1 and no maximum capacity.
     */
    @Immutable
    public static final class Parameters  {

        private final int initialPerCapacity;
        private final int maximumPerCapacity;
        private final int minimumCapacity;
        private final int maximumCapacity;

        private final String name;

        private Parameters() {
            this(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, "ByteBufferPoolImpl");
        }

        private Parameters(int initialPerCapacity, int maximumPerCapacity, int minimumCapacity, int maximumCapacity,
            String name) {
            this.initialPerCapacity = initialPerCapacity;
            this.maximumPerCapacity = maximumPerCapacity;
            this.minimumCapacity = minimumCapacity;
            this.maximumCapacity = maximumCapacity;
            this.name = name;
        }

        public Parameters minimumCapacity(int c) {
            // Clamping to at least 1 keeps capacityFor positive, which slotFor asserts.
            return new Parameters(initialPerCapacity, maximumPerCapacity, Math.max(1, c), maximumCapacity, name);
        }

        public Parameters maximumCapacity(int c) {
            // Negative values become 0; with a maximum of 0, poll never pools any positive
            // request.
            return new Parameters(initialPerCapacity, maximumPerCapacity, minimumCapacity, Math.max(0, c), name);
        }

        public Parameters initialPerCapacity(int c) {
            return new Parameters(c, maximumPerCapacity, minimumCapacity, maximumCapacity, name);
        }

        public Parameters maximumPerCapacity(int c) {
            return new Parameters(initialPerCapacity, c, minimumCapacity, maximumCapacity, name);
        }

        public Parameters name(String myname) {
            return new Parameters(initialPerCapacity, maximumPerCapacity, minimumCapacity, maximumCapacity, myname);
        }

        int getInitialPerCapacity() {
            return initialPerCapacity;
        }

        int getMaximumPerCapacity() {
            return maximumPerCapacity;
        }

        String getName() {
            return name;
        }

        /**
         * Return actual capacity allocated when minimumRequested is asked for.
         * @param minimumRequested capacity
         * @return actual capacity
         */
        int capacityFor(int minimumRequested) {
            // For example, with a minimum capacity of 64, a request for 10 is treated as 64.
            return Math.max(minimumRequested, minimumCapacity);
        }

        int getMaximumCapacity() {
            return maximumCapacity;
        }
    }

    private static int slotFor(int capacity) {
        assert capacity > 0 : capacity;
        // provide, poll and offer all derive the slot through this one function, so a given
        // capacity always maps to the same pool.
        return DiffusionMath.highestBit(capacity - 1);
    }

    /**
     * For example, slot 10 gives 1024, while 1 << 31 would wrap to a negative value, so slot 31
     * gives Integer.MAX_VALUE instead.
     */
    static  int poolCapacityFor(int slot) {
        // avoid overflow
        return slot == 31 ? Integer.MAX_VALUE : (1 << slot);
    }

    private Pool ensurePool(int slot) {
        Pool existing = pools[slot];

        if (existing != null) {
            return existing;
        }

        Pool newPool = new Pool(poolCapacityFor(slot));

        pools[slot] = newPool;

        return newPool;
    }

    /**
     * Destroy all the ByteBuffers's in the pool.
     */
    public final void destroy() {

        if (destroyed.compareAndSet(false, true)) {

            LOG.trace("destroying {}", this);

            for (Pool pool : pools) {
                if (pool != null) {

                    pool.destroy();
                }
            }

            LOG.trace("destroyed  {}", this);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);

        sb.append(parameters.getName());
        sb.append('[');

        sb.append(account);

        for (Pool p : pools) {
            if (p != null) {

                sb.append(' ');
                sb.append(p);
            }
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public final Statistics statistics() {
        return account;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees pooled native memory when destroy was never called explicitly.
        destroy();
        super.finalize();
    }

    @ThreadSafe
    static final class Account implements Statistics {

        private final AtomicLong allocated;
        private final AtomicLong freed;

        private void allocate() {
            allocated.incrementAndGet();
        }

        private void freed() {
            freed.incrementAndGet();
        }

        long getAllocated() {
            return allocated.get();
        }

        long getFreed() {
            return freed.get();
        }

        private Account(long alloc, long free) {
            this.allocated = new AtomicLong(alloc);
            this.freed = new AtomicLong(free);
        }

        private Account() {
            this(0, 0);
        }

        @Override
        public ManagedByteBufferPool.Statistics add(ManagedByteBufferPool.Statistics acc) {

            // Expects another Account and returns a new snapshot holding the summed counts,
            // leaving both inputs unchanged.
            Account toadd = (Account) acc;

            return new Account(allocated.get() + toadd.getAllocated(), freed.get() + toadd.getFreed());
        }

        @Override
        public long delta() {
            // For example, 10 allocated and 7 freed gives 3 buffers that are either pooled or in
            // use.
            return allocated.get() - freed.get();
        }

        @Override
        public String toString() {
            return "+" + allocated + ",-" + freed;
        }

    }

}
