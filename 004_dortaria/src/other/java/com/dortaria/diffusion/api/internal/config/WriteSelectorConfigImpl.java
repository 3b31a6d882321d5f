/*
 * Holds the write-selector settings thread priority, size, timeout, load balancer and queue size,
 * defaulting to 5, 1, 4000, round robin and 1024. Each setter first calls failIfLocked, then
 * validates the new value before assigning it, and the getters simply return the fields.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;

/**
 * The write-selector configuration.
 *
 */
public class WriteSelectorConfigImpl extends ConfigImpl implements WriteSelectorConfig {
  private static final int DEFAULT_PRIORITY = 5;

  private static final int DEFAULT_SIZE = 1;

  private static final long DEFAULT_TIMEOUT = 4000;

  private static final int DEFAULT_QUEUE_SIZE = 1024;

  private int priority = DEFAULT_PRIORITY;

  private int size = DEFAULT_SIZE;

  private long timeout = DEFAULT_TIMEOUT;

  private MultiplexerConfig.LoadBalancer balancer = MultiplexerConfig.LoadBalancer.ROUND_ROBIN;

  private int queueSize = DEFAULT_QUEUE_SIZE;

  @Override
  public void setThreadPriority(int priority) throws ConfigException {
    super.failIfLocked();
    // 1 to 10 is the range Java accepts for thread priorities, from Thread.MIN_PRIORITY to
    // Thread.MAX_PRIORITY.
    super.checkRange("thread-priority", priority, 1, 10);
    this.priority = priority;
  }

  @Override
  public int getThreadPriority() {
    return priority;
  }

  @Override
  public void setSize(int size) throws ConfigException {
    super.failIfLocked();
    // Size must be at least 1, unlike the timeout below, which also admits 0.
    super.checkRange("size", size, 1, Integer.MAX_VALUE);
    this.size = size;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public void setTimeout(long timeout) throws ConfigException {
    super.failIfLocked();
    // The lower bound here is 0 rather than 1, so a zero timeout is accepted along with any
    // positive value.
    ConfigImpl.checkRange("timeout", timeout, 0, Long.MAX_VALUE);
    this.timeout = timeout;
  }

  @Override
  public long getTimeout() {
    return timeout;
  }

  @Override
  public void setLoadBalancer(MultiplexerConfig.LoadBalancer balancer) throws ConfigException {
    super.failIfLocked();
    // The balancer is an object rather than a number, so checkRange can't apply; refusing null
    // here, with a non-null default, means getLoadBalancer never returns null.
    if (null == balancer) {
      throw new ConfigException("load-balancer cannot be null");
    }
    this.balancer = balancer;
  }

  @Override
  public MultiplexerConfig.LoadBalancer getLoadBalancer() {
    return balancer;
  }

  @Override
  public void setQueueSize(int queueSize) throws ConfigException {
    super.failIfLocked();
    // Queue size must be at least 1, like size.
    super.checkRange("queue-size", queueSize, 1, Integer.MAX_VALUE);
    this.queueSize = queueSize;
  }

  @Override
  public int getQueueSize() {
    return queueSize;
  }
}
