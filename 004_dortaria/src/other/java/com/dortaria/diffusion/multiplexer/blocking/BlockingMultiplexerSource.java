package com.dortaria.diffusion.multiplexer.blocking;

import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link MultiplexerSource} that returns {@link BlockingMultiplexer} instances.
 */
@ThreadSafe
public final class BlockingMultiplexerSource implements MultiplexerSource<Multiplexer> {

  /**
   * Size of the event queue, configured with the system property
   * <code>diffusion.blockingmultiplexer.queuesize</code>. Defaulted to 1024.
   */
  private static final int QUEUE_SIZE = Integer.getInteger("diffusion.blockingmultiplexer.queuesize", 1024);

  /**
   * The cycle latency in milliseconds at or above which a slow cycle is reported, configured with the system property
   * <code>diffusion.blockingmultiplexer.reportthreshold</code>. Defaulted to 1000.
   */
  private static final int REPORTING_THRESHOLD = Integer.getInteger("diffusion.blockingmultiplexer.reportthreshold", 1000);

  /**
   * Its background pool becomes the scheduler that runs work handed off from the multiplexer
   * thread.
   */
  private final CommonThreadPools threadPools;

  /**
   * Latest multiplexer, or null if not started or stopped.
   */
  @GuardedBy("this")
  private BlockingMultiplexer multiplexer;

  /**
   * Construct.
   *
   * @param threadPools for scheduling work.
   */
  public BlockingMultiplexerSource(CommonThreadPools threadPools) {
    this.threadPools = threadPools;
  }

  /**
   * Start the implementation.
   */
  @PostConstruct
  public synchronized void start() {
    // Each multiplexer gets its own client state and recorder. Cycles taking at least
    // REPORTING_THRESHOLD ms are logged.
    multiplexer = new BlockingMultiplexer(
        MultiplexerStateImpl.createClientMultiplexerState(),
        QUEUE_SIZE,
        threadPools.getBackgroundThreadPool(),
        new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, REPORTING_THRESHOLD));
    multiplexer.start();
  }

  /**
   * Stop the implementation.
   */
  @PreDestroy
  public synchronized void stop() {
    if (multiplexer != null) {
      // stop joins the multiplexer thread if it was running, so this can block while holding this
      // monitor.
      multiplexer.stop();
      multiplexer = null;
    }
  }

  @Override
  public synchronized Multiplexer nextMultiplexer() {
    // Every caller shares one multiplexer; there is none before start or after stop.
    if (multiplexer == null) {
      throw new IllegalStateException("Not started");
    }
    return multiplexer;
  }
}
