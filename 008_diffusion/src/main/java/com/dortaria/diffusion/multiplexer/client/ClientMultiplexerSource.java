/*
 * Creates one lock-free client multiplexer when start() runs, with a recorder that logs slow
 * cycles and the shared background thread pool. nextMultiplexer hands out that same instance to
 * every caller, but only between start and stop. All three methods synchronize on this instance,
 * which guards the multiplexer field.
 */
package com.dortaria.diffusion.multiplexer.client;

import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Startable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Provides a singleton client-side multiplexer
 *
 */
@ThreadSafe
public final class ClientMultiplexerSource implements MultiplexerSource<Multiplexer>, Startable {
    /**
     * The queue size defaults to 128 << 10, which is 131072 entries, and a system property can
     * override it.
     */
    private static final int QUEUE_SIZE =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.clientmultiplexer.queuesize", 128 << 10);
    /**
     * The recorder compares this value with each cycle's millisecond latency, so the default
     * reports cycles of one second or more.
     */
    private static final int REPORTING_THRESHOLD =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.clientmultiplexer.reportthreshold", 1000);

    @GuardedBy("this")
    private LockFreeMultiplexer<MultiplexerStateImpl> multiplexer;
    private final CommonThreadPools threadPools;

    public ClientMultiplexerSource(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    @Override
    public synchronized void start() {
        final MultiplexerRecorder recorder =
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, REPORTING_THRESHOLD);

        multiplexer =
            new LockFreeMultiplexer<>(
                MultiplexerStateImpl.createClientMultiplexerState(recorder), QUEUE_SIZE, threadPools
                    .getBackgroundThreadPool(), true);
        multiplexer.start();
    }

    @Override
    public synchronized void stop() {
        // The null check covers stop before start, and the isStopped check skips a second shutdown
        // and its join wait.
        if (multiplexer != null && !multiplexer.isStopped()) {
            multiplexer.stop();
        }
    }

    @Override
    public synchronized Multiplexer nextMultiplexer() {
        // Callers get IllegalStateException both before start and after stop.
        if (multiplexer == null || multiplexer.isStopped()) {
            throw new IllegalStateException("Not started: " + multiplexer);
        }
        return multiplexer;
    }

}
