package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread safe {@link ByteBufferPool}, local to each thread.
 *
 */
@ThreadSafe
public class ThreadSafeBufferPool implements ManagedByteBufferPool {

	/**
	 * Trace logging here runs on every provide and release.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ThreadSafeBufferPool.class);

	/**
	 * Whether subclasses record where each provided buffer was allocated, to report buffers that
	 * are never released.
	 */
	protected static final boolean ALLOCATION_TRACING = Boolean.getBoolean("diffusion.buffers.allocation_tracing");

	/**
	 * Default maximum number of buffers of each length in the shared pool.
	 */
	protected static final int SHARED_MAXIMUM = Integer.getInteger("diffusion.buffers.shared.maximum", 128);

	/**
	 * Default largest capacity of the buffers that the per-thread pools hold.
	 */
	protected static final int PER_THREAD_MAXIMUM_CAPACITY =
		Integer.getInteger("diffusion.buffers.thread.maximum_capacity", Integer.MAX_VALUE);

	private final ThreadLocal<ByteBufferPoolImpl> threadLocalPools;

	private final int perThreadMaximumCapacity;

	@GuardedBy("sharedPool")
	private final ByteBufferPoolImpl sharedPool;

	/**
	 * Weakly keyed, so a thread's pool can be collected once its ThreadLocal entry is gone.
	 * destroy and statistics then cover only pools still reachable. Access is under the sharedPool
	 * lock because pools register from many threads.
	 */
	@GuardedBy("sharedPool")
	private final Set<ByteBufferPoolImpl> allThreadLocalPools = Collections.newSetFromMap(new WeakHashMap<ByteBufferPoolImpl, Boolean>());

	private final String poolName;

	/**
	 * Construct with the pool parameters.
	 *
	 * @param perThreadInitial initial number of buffers of each length per thread.
	 * @param perThreadMaximum maximum number of buffers of each length per thread.
	 * @param minimumBufferCapacity minimum length buffer to use.
	 */
	public ThreadSafeBufferPool(final int perThreadInitial, final int perThreadMaximum, final int sharedMaximum, final int minimumBufferCapacity, final String name) {
		this(perThreadInitial, perThreadMaximum, Integer.MAX_VALUE, sharedMaximum, minimumBufferCapacity, name);
	}

	/**
	 * Construct with the pool parameters; buffers larger than the per-thread maximum capacity are
	 * only pooled in the shared pool.
	 *
	 * @param perThreadInitial initial number of buffers of each length per thread.
	 * @param perThreadMaximum maximum number of buffers of each length per thread.
	 * @param perThreadMaximumCapacity largest capacity of the buffers pooled per thread.
	 * @param minimumBufferCapacity minimum length buffer to use.
	 */
	public ThreadSafeBufferPool(final int perThreadInitial, final int perThreadMaximum, final int perThreadMaximumCapacity, final int sharedMaximum, final int minimumBufferCapacity, final String name) {
		this.perThreadMaximumCapacity = perThreadMaximumCapacity;
		poolName = name;
		sharedPool = new ByteBufferPoolImpl(ByteBufferPoolImpl.BUFFER_POOL_DEFAULTS.maximumPerCapacity(sharedMaximum).minimumCapacity(minimumBufferCapacity).name(name + "[shared]"));
		threadLocalPools = new ThreadLocal<ByteBufferPoolImpl>() {

			@Override
			protected ByteBufferPoolImpl initialValue() {
				final ByteBufferPoolImpl result = new ByteBufferPoolImpl(ByteBufferPoolImpl.BUFFER_POOL_DEFAULTS
						.initialPerCapacity(perThreadInitial)
						.maximumPerCapacity(perThreadMaximum)
						.minimumCapacity(minimumBufferCapacity)
						.name(name + "[" + Thread.currentThread().getName() + "]"));
				// initialValue runs on whichever thread first calls get, so registering in the
				// shared set needs the same lock that the iterating methods hold.
				synchronized (sharedPool) {
					allThreadLocalPools.add(result);
				}
				return result;
			}
		};
	}

	/**
	 * @see com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool#provide(int)
	 */
	@Override
	public ByteBuffer provide(final int capacity) {
		LOG.trace("{}.provide({})", poolName, capacity);
		// The thread's own pool is tried first without locking. Only a null result falls through
		// to the shared pool, which any thread may reach and so is always locked.
		final ByteBuffer fromThread = capacity > perThreadMaximumCapacity ? null : threadLocalPools.get().poll(capacity);
		if (fromThread != null) {
			return fromThread;
		} else {
			synchronized (sharedPool) {
				return sharedPool.provide(capacity);
			}
		}
	}

	/**
	 * @see com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool#release(java.nio.ByteBuffer)
	 */
	@Override
	public void release(final ByteBuffer buffer) {
		LOG.trace("{}.release({})", poolName, buffer);
		// Only direct buffers are pooled. Heap buffers are not kept by any pool.
		if (buffer.isDirect()) {
			// If the thread's pool refuses the buffer, it goes to the shared pool instead.
			if (buffer.capacity() > perThreadMaximumCapacity || !threadLocalPools.get().offer(buffer)) {
				synchronized (sharedPool) {
					sharedPool.release(buffer);
				}
			}
		}
	}

	/**
	 * @return the {@link #threadLocalPools threadLocalPools}.
	 */
	ThreadLocal<ByteBufferPoolImpl> getThreadLocalPools() {
		return threadLocalPools;
	}

	/**
	 * Destroy this buffer pool thereby returning all pooled buffers to the GC.
	 */
	public final void destroy() {
		// Holding the lock stops new thread pools from registering while the set is iterated.
		synchronized (sharedPool) {
			traceStatistics("beforeDestroy");
			for (ByteBufferPoolImpl pool : allThreadLocalPools) {
				pool.destroy();
			}

			sharedPool.destroy();
			traceStatistics("afterDestroy");
		}
	}

	private void traceStatistics(final String when) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("{}({}), globals={}]", when, this, ByteBufferPoolImpl.GLOBAL_ACCOUNT);
		}
	}

	/**
	 * Get statistics for the pool.
	 *
	 * @return statistics.
	 */
	@Override
	public Statistics statistics() {
		// The shared pool's figures are summed with every registered thread pool's, under the lock
		// so the set cannot change during iteration.
		synchronized (sharedPool) {
			Statistics statistics = sharedPool.statistics();
			for (ByteBufferPoolImpl pool : allThreadLocalPools) {
				statistics = statistics.add(pool.statistics());
			}
			return statistics;
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		synchronized (sharedPool) {
			sb.append(poolName).append('[').append(sharedPool.statistics()).append(", ").append(allThreadLocalPools.size()).append(" threads: ");
			for (ByteBufferPoolImpl pool : allThreadLocalPools) {
				sb.append('[').append(pool.statistics()).append(']');
			}
		}
		return sb.toString();
	}
}
