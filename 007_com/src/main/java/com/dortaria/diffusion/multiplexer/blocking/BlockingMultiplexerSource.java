/*
 * Builds one blocking multiplexer on start, hands it out to callers and discards it on stop. start
 * creates a recorder, wraps it in client multiplexer state and starts a multiplexer on the
 * background thread pool. The event queue capacity and reporting threshold come from system
 * properties that are read once, when the class loads. start, stop and nextMultiplexer all
 * synchronize on this, so each sees the field as the last of them left it.
 */
package com.dortaria.diffusion.multiplexer.blocking;

import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Startable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Multiplexer source for blocking multiplexers.
 *
 */
@ThreadSafe
public final class BlockingMultiplexerSource implements MultiplexerSource<Multiplexer>, Startable {

    /**
     * This is the capacity of the event queue. When the queue is full, enqueue blocks the caller,
     * or throws while the multiplexer is still initialising.
     */
    private static final int QUEUE_SIZE =
        ConfigurationUtils
            .getIntegerSystemProperty(
                "diffusion.blockingmultiplexer.queuesize",
                1024);

    private static final int REPORTING_THRESHOLD = ConfigurationUtils
        .getIntegerSystemProperty(
            "diffusion.blockingmultiplexer.reportthreshold",
            1000);

    private final CommonThreadPools threadPools;

    @GuardedBy("this")
    private BlockingMultiplexer multiplexer;

    /**
     * Constructor.
     *
     * @param threadPools the thread pools supplying the background thread pool
     */
    public BlockingMultiplexerSource(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    @Override
    public synchronized void start() {
        final MultiplexerRecorder recorder = new MultiplexerRecorder(
            LoggingMultiplexerReporter.INSTANCE,
            REPORTING_THRESHOLD);

        multiplexer = new BlockingMultiplexer(
            MultiplexerStateImpl.createClientMultiplexerState(recorder),
            QUEUE_SIZE,
            threadPools.getBackgroundThreadPool());
        multiplexer.start();
    }

    @Override
    public synchronized void stop() {
        if (multiplexer != null) {
            multiplexer.stop();
            // Clearing the field makes a second stop do nothing, and makes nextMultiplexer throw
            // until start runs again.
            multiplexer = null;
        }
    }

    @Override
    public synchronized Multiplexer nextMultiplexer() {
        // The field is null before start has run and after stop.
        if (multiplexer == null) {
            throw new IllegalStateException("Not started");
        }
        return multiplexer;
    }
}
