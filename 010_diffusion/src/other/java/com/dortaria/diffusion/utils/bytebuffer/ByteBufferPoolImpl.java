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
 * Tracks and maintains a pool of {@link ByteBuffer}s such that they can be reused as required.
 */
@NotThreadSafe
class ByteBufferPoolImpl implements ManagedByteBufferPool {
  @SuppressWarnings("WeakerAccess")
  private static final Logger LOG = I18nLogger.getLogger(ByteBufferPoolImpl.class);
  /**
   * Default parameters for the pool, seen by derived classes.
   */
  static final Parameters BUFFER_POOL_DEFAULTS = new Parameters();
  /**
   * The buffer sizes are powers of two; each pool is indexed by the power.
   * We don't make buffers with a capacity of more than two gigabytes.
   */
  private final Pool[] pools = new Pool[32];

  private final Parameters parameters;
  /**
   * Accumulate the pool buffer allocation statistics as we go.
   */
  private final Account account = new Account();
  /**
   * Guards destroy so pools are emptied once, even when it is called explicitly and again from
   * finalize.
   */
  private final AtomicBoolean destroyed = new AtomicBoolean();

  /**
   * Process-global view of buffer accounting. Used for all byte buffer pools.
   */
  static final Account GLOBAL_ACCOUNT = new Account();

  /**
   * If {@code true}, then all buffer allocations and frees are tallied into the global account, not just the buffers
   * allocated in this instance.
   */
  static final boolean GLOBAL_POOL_ACCOUNTING = ConfigurationUtils.
      getBooleanSystemProperty("diffusion.global_pool_accounting");

  /**
   * Construct a {@link ByteBufferPoolImpl} with parameters.
   *
   * @param parameters to use to configure the byte buffer pool.
   */
  @SuppressWarnings("WeakerAccess")
  ByteBufferPoolImpl(Parameters parameters) {
    this.parameters = parameters;
  }

  private ByteBuffer allocate(int capacity) {
    // The flag is read once at class initialisation, so changing the property later has no effect.
    if (GLOBAL_POOL_ACCOUNTING) {
      GLOBAL_ACCOUNT.allocate();
    }
    account.allocate();
    return ByteBuffer.allocateDirect(capacity);
  }
  @Override
  public ByteBuffer provide(int minimumCapacity) {
    // Pooled buffers are tried first. For requests above maximumCapacity, poll returns null
    // without creating a pool.
    ByteBuffer existing = poll(minimumCapacity);
    if (existing != null) {
      return existing;
    }
    // The buffer is sized to the slot's pool capacity, not the request, so Pool.offer's capacity
    // assertion holds if it is released back.
    ByteBuffer allocated = allocate(poolCapacityFor(slotFor(parameters.capacityFor(minimumCapacity))));
    if (LOG.isTraceEnabled()) {
      LOG.trace("provide({}) allocated {}", minimumCapacity, allocated);
    }
    return allocated;
  }

  /**
   * Fetch a direct {@link ByteBuffer} from a pool.
   *
   * @param minimumCapacity that is needed for that buffer.
   * @return the buffer, or {@code null} of none is idle.
   */
  protected final ByteBuffer poll(int minimumCapacity) {
    final ByteBuffer result;
    // Requests above maximumCapacity bypass pooling entirely, and no pool is created for their
    // slot.
    if (minimumCapacity <= parameters.getMaximumCapacity()) {
      // The first request for a slot creates its pool, which may preallocate initialPerCapacity
      // buffers that this poll then returns.
      Pool pool = ensurePool(slotFor(parameters.capacityFor(minimumCapacity)));
      result = pool.poll();
    }
    else {
      result = null;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("poll({}) -> {} from {}", minimumCapacity, result, this);
    }
    return result;
  }

  /**
   * Offer a direct {@link ByteBuffer} to a pool.
   *
   * @param buffer to offer.
   * @return {@code true} if the bufer was accepted.
   */
  protected final boolean offer(ByteBuffer buffer) {
    assert buffer.isDirect() : buffer;
    // Offer never creates a pool, so a buffer whose slot was never polled is refused and freed by
    // release.
    Pool existing = pools[slotFor(buffer.capacity())];
    LOG.trace("offer({}) to {}", buffer, this);
    if (existing != null) {
      return existing.offer(buffer);
    }
    return false;
  }

  @Override
  public final void release(ByteBuffer buffer) {
    // Heap buffers are ignored: they are not pooled, freed or counted.
    if (buffer.isDirect() && !offer(buffer)) {
      LOG.trace("discarded {}", buffer);
      // The refused buffer's memory is released now, so the caller must not touch it after
      // release.
      FreeDirectByteBuffer.freeDirectBuffer(buffer);
      account.freed();
      if (GLOBAL_POOL_ACCOUNTING) {
        GLOBAL_ACCOUNT.freed();
      }
    }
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
   * @return the index in {@link #pools} of the pool holding buffers of at least {@code capacity} bytes.
   */
  private static int slotFor(int capacity) {
    // capacityFor never returns below 1, because minimumCapacity is clamped to at least 1.
    assert capacity > 0 : capacity;
    return DiffusionMath.highestBit(capacity - 1);
  }

  /**
   * @return the capacity of a buffer in a pool.
   */
  static int poolCapacityFor(int slot) {
      // 1 << 31 would be Integer.MIN_VALUE, so the top slot uses MAX_VALUE instead. Slot 10 gives
      // 1024.
      return (slot == 31) ? Integer.MAX_VALUE : (1 << slot);
  }

  /**
   * Destroy the pool, discarding any buffers held in it.
   */
  public final void destroy() {
    // Only the first caller frees buffers. Idle buffers are freed, but buffers handed out are not
    // tracked here.
    if (destroyed.compareAndSet(false, true)) {
      LOG.trace("destroying {}", this);
      for (ByteBufferPoolImpl.Pool pool : pools) {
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
    // Produces, for example, "name[+3,-1 Pool(1k 2/unlimited 5/3/0)]".
    sb.append(parameters.getName()).append('[').append(account);
    for (ByteBufferPoolImpl.Pool p : pools) {
      if (p != null) {
        sb.append(' ').append(p);
      }
    }
    sb.append(']');
    return sb.toString();
  }

  @NotThreadSafe
  private final class Pool {
    /**
     * Capacity of buffers in this pool.
     */
    private final int capacity;
    /**
     * Used as a LIFO stack through push and poll at the head.
     */
    private final Deque<ByteBuffer> stack;
    /*
     * Mutable tally fields for this buffer.
     */
    /**
     * Quantity of buffers provided from the cache.
     */
    private long cacheHits;
    /**
     * Quantity of requests the cache couldn't provide.
     */
    private long cacheMisses;
    /**
     * Quantity of buffers not accepted back because the cache was full.
     */
    private long dropped;

    /**
     * Create a pool with specific buffer capacity.
     *
     * All buffers in this pool will have the same buffer capacity.
     *
     * @param capacity of buffers in this pool.
     */
    Pool(int capacity) {
      this.capacity = capacity;
      // Preallocated buffers are counted as allocations just like on-demand ones.
      int initialBuffers = parameters.getInitialPerCapacity();
      stack = new ArrayDeque<>(initialBuffers);
      for (int i = 0; i < initialBuffers; i++) {
        stack.add(allocate(capacity));
      }
      LOG.trace("allocated ({})", this);
    }

    /**
     * @return a buffer corresponding to {@link #capacity}, or {@code null} for no buffer available.
     */
    ByteBuffer poll() {
      ByteBuffer buffer = stack.poll();
      if (buffer != null) {
        cacheHits++;
        return buffer;
      }
      else {
        cacheMisses++;
        return null;
      }
    }

    /**
     * Offer a buffer to a pool and return it.
     *
     * @param buffer to offer.
     * @return {@code true} if the buffer has been accepted into the pool.
     */
    boolean offer(ByteBuffer buffer) {
      assert capacity == buffer.capacity() : buffer;
      // maximumPerCapacity caps idle buffers per slot. The default of Integer.MAX_VALUE leaves it
      // effectively unbounded.
      if (stack.size() < parameters.getMaximumPerCapacity()) {
        // Resets position and limit, not contents, so the next user sees the full capacity.
        buffer.clear();
        // newest in best out
        stack.push(buffer);
        return true;
      }
      dropped++;
      return false;
    }

    /**
     * Empties the pool, and destroys the buffers in it.
     */
    void destroy() {
      LOG.trace("destroy({})", this);
      // Each freed buffer is counted in this pool's account and, when enabled, the global one.
      for (ByteBuffer buffer = stack.poll(); buffer != null; buffer = stack.poll()) {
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
      if (capacity < 1024) {
        sb.append(capacity).append(' ');
      }
      else {
        // Integer division truncates, so 1536 shows as "1k".
        sb.append(capacity / 1024).append("k ");
      }
      // Shows idle/maximum, then hits/misses/dropped.
      sb.append(stack.size()).append('/').
          append((parameters.getMaximumPerCapacity() == Integer.MAX_VALUE) ?
            "unlimited" :
            Integer.toString(parameters.getMaximumPerCapacity())
          ).
          append(' ').
          append(cacheHits).append('/').append(cacheMisses).append('/').append(dropped).
          append(')');
      return sb.toString();
    }
  }

  /**
   * Immutable configuration parameters.
   */
  @Immutable
  public static final class Parameters {
    /**
     * The initial number of buffers in each pool.
     */
    private final int initialPerCapacity;
    /**
     * The maximum permissible number of buffers in each pool.
     */
    private final int maximumPerCapacity;
    /**
     * The minimum permissible size of buffers managed by the pool.
     */
    private final int minimumCapacity;
    /**
     * The maximum permissible size of buffers managed by the pool.
     */
    private final int maximumCapacity;
    /**
     * The name of the pool.
     */
    private final String name;

    /**
     * Defaults when configuring a buffer pool. By default this is:
     * <UL>
     * <LI>use 1 byte buffers minimum.</LI>
     * <LI>0 buffers per capacity in the pool intitally;</LI>
     * <LI>{@link Integer#MAX_VALUE} buffers per capacity in the pool maximum;</LI>
     * <LI>allow a pool to have buffers up to {@link Integer#MAX_VALUE} bytes.
     */
    private Parameters() {
      this(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, "ByteBufferPoolImpl");
    }

    /**
     * Constructs parameters for configuration
     *
     * @param initialPerCapacity {@link #initialPerCapacity}
     * @param maximumPerCapacity {@link #maximumPerCapacity}
     * @param minimumCapacity {@link #minimumCapacity}
     * @param maximumCapacity {@link #maximumCapacity}
     * @param name of the buffer pool.
     */
    private Parameters(int initialPerCapacity, int maximumPerCapacity,
        int minimumCapacity, int maximumCapacity,
        String name) {
      this.initialPerCapacity = initialPerCapacity;
      this.maximumPerCapacity = maximumPerCapacity;
      this.minimumCapacity = minimumCapacity;
      this.maximumCapacity = maximumCapacity;
      this.name = name;
    }

    /**
     * @param c {@link #minimumCapacity}.
     * @return modified {@link Parameters} with changed value
     */
    public Parameters minimumCapacity(int c) {
      // Clamped to at least 1 so slotFor never receives zero.
      return new Parameters(this.initialPerCapacity, this.maximumPerCapacity,
                            Math.max(1, c), this.maximumCapacity, this.name);
    }

    /**
     * @param c {@link #maximumCapacity}.
     * @return modified {@link Parameters} with changed value
     */
    public Parameters maximumCapacity(int c) {
      // A maximum of 0 disables pooling for every positive request.
      return new Parameters(this.initialPerCapacity, this.maximumPerCapacity,
                            this.minimumCapacity, Math.max(0, c), this.name);
    }

    /**
     * @param c {@link #initialPerCapacity}.
     * @return modified {@link Parameters} with changed value
     */
    public Parameters initialPerCapacity(int c) {
      // Not clamped. This many buffers are allocated whenever a slot's pool is first created.
      return new Parameters(c, this.maximumPerCapacity,
                            this.minimumCapacity, this.maximumCapacity, this.name);
    }

    /**
     * @param c {@link #maximumPerCapacity}.
     * @return modified {@link Parameters} with changed value
     */
    public Parameters maximumPerCapacity(int c) {
      return new Parameters(this.initialPerCapacity, c,
                            this.minimumCapacity, this.maximumCapacity, this.name);
    }

    /**
     * @param myname {@link #name}.
     * @return modified {@link Parameters} with changed value
     */
    public Parameters name(String myname) {
      return new Parameters(this.initialPerCapacity, this.maximumPerCapacity,
                            this.minimumCapacity, this.maximumCapacity, myname);
    }

    /**
     * @return {@link #initialPerCapacity}.
     */
    int getInitialPerCapacity() {
      return initialPerCapacity;
    }

    /**
     * @return {@link #maximumPerCapacity}.
     */
    int getMaximumPerCapacity() {
      return maximumPerCapacity;
    }

    /**
     * @return {@link #name}.
     */
    String getName() {
      return name;
    }

    /**
     * @param minimumRequested capacity requested.
     * @return the larger of the minimum requested capacity or the minimum capacity for this pool.
     */
    int capacityFor(int minimumRequested) {
      // Raises small requests to the configured minimum. For example, a minimum of 64 turns a
      // request for 10 into 64.
      return Math.max(minimumRequested, minimumCapacity);
    }

    /**
     * @return {@link #maximumCapacity}.
     */
    int getMaximumCapacity() {
      return maximumCapacity;
    }
  }

  @Override
  public final Statistics statistics() {
    return account;
  }

  @Override
  protected void finalize() throws Throwable {
    // Frees idle buffers of a pool that was never destroyed. The destroyed flag prevents a second
    // pass.
    destroy();
    super.finalize();
  }

  /**
   * Atomic counters let the shared GLOBAL_ACCOUNT be updated by pools on different threads.
   */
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
    public Statistics add(Statistics acc) {
      // Only Account instances can be added, and any other Statistics throws ClassCastException.
      // The result is a new snapshot.
      Account toadd = (Account)acc;
      return new Account(
          this.allocated.get() + toadd.getAllocated(),
          this.freed.get() + toadd.getFreed());
    }

    @Override
    public long delta() {
      // Buffers allocated but not yet freed, idle pooled ones included. "+5,-2" gives 3.
      return allocated.get() - freed.get();
    }

    @Override
    public String toString() {
      return "+" + allocated + ",-" + freed;
    }
  }
}
