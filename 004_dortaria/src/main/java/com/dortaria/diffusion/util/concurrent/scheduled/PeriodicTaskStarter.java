package com.dortaria.diffusion.util.concurrent.scheduled;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for starting periodic tasks.
 */
public class PeriodicTaskStarter {
    /**
     * logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PeriodicTaskStarter.class);
    /**
     * The common thread pools, used to schedule tasks.
     */
    private final CommonThreadPools threadPools;
    /**
     * The periodics to schedule.
     */
    private final Collection<? extends Periodic> periodics;

    /**
     * Create a new instance of {@code PeriodicTaskStarter}.
     *
     * @param threadPools the common thread pools to use during scheduling
     * @param periodics the periodic tasks to be scheduled
     */
    public PeriodicTaskStarter(CommonThreadPools threadPools, Collection<? extends Periodic> periodics) {
        this.threadPools = threadPools;
        this.periodics = periodics;
    }

    /**
     * Start periodic tasks.
     */
    @PostConstruct
    public void start() {
        // Called once after construction through @PostConstruct. An empty collection schedules
        // nothing.
        for (Periodic p : periodics) {
            final Pair<Long, Runnable> task = p.getPeriodicTask();
            LOG.trace("starting {}", p);
            // The first element of the pair is the delay in milliseconds between the end of one
            // run and the start of the next. The zero initial delay runs each task at once.
            threadPools.getBackgroundThreadPool().scheduleWithFixedDelay(task.getSecond(), 0L, task.getFirst(), TimeUnit.MILLISECONDS);
        }
    }
}
