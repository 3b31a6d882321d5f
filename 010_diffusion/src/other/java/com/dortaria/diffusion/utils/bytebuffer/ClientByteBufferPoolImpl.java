package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A buffer pool which may be shared across threads and frees everything
 * it holds when disposed.
 */
@ThreadSafe
public final class ClientByteBufferPoolImpl extends ThreadSafeBufferPool implements Disposable {

  /**
   * Default number of buffers initially per capacity per thread
   */
  private static final int PER_THREAD_INITIAL = ConfigurationUtils.
      getIntegerSystemProperty("diffusion.buffers.thread.initial", 1);

  /**
   * Default maximum number of buffers per capacity per thread
   */
  private static final int PER_THREAD_MAXIMUM =
      ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.maximum", 1);

  /**
   * Creates a new {@link ClientByteBufferPoolImpl}.
   */
  public ClientByteBufferPoolImpl() {
    // The per-thread initial and maximum counts come from system properties read once at class
    // load, each defaulting to 1.
    super(PER_THREAD_INITIAL, PER_THREAD_MAXIMUM, PER_THREAD_MAXIMUM_CAPACITY, SHARED_MAXIMUM, 0, "ClientBufferPool");
  }

  @Override
  public void dispose() {
    // Reports buffers provided but never released, with the stack of their provide call, before
    // destroy frees the pools.
    if (ALLOCATION_TRACING) {
      // Iterating a synchronizedMap view requires holding the map's lock.
      synchronized (stacks) {
        for (Throwable e : stacks.values()) {
          LOG.warn("Unreleased allocation", e);
        }
      }
    }
    destroy();
  }

  private static final Logger LOG = LoggerFactory.getLogger(ClientByteBufferPoolImpl.class);

  /**
   * If allocation tracing is enabled, tracks live (allocated) buffer so that
   * on shutdown forgotten buffers can be traced.
   */
  private final Map<ByteBuffer, Throwable> stacks = ALLOCATION_TRACING ?
      Collections.synchronizedMap(new IdentityHashMap<>()) : null;

  @Override
  public ByteBuffer provide(int capacity) {
    ByteBuffer buff = super.provide(capacity);
    if (ALLOCATION_TRACING) {
      // An identity map is needed because ByteBuffer equality depends on remaining contents, not
      // on the instance.
      stacks.put(buff, new Throwable().fillInStackTrace());
    }
    return buff;
  }

  @Override
  public void release(ByteBuffer buffer) {
    // The entry is removed whatever the outcome. Heap buffers without an entry are not reported.
    if (ALLOCATION_TRACING &&
        stacks.remove(buffer) == null &&
        buffer.isDirect()) {
      LOG.warn("Could not find allocation for {}", buffer);
    }
    super.release(buffer);
  }
}
