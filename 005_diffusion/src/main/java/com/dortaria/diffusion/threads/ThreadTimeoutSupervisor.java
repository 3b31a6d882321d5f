/*
 * Schedules timeouts on the calling thread's own wheel when that thread is a TimeoutWheelThread,
 * and otherwise on a shared wheel owned by a single-thread executor. The shared wheel is used only
 * under a lock that its drainer also holds while running. A non-wheel caller that cannot take the
 * lock at once hands a DeferredSchedule to that executor, which retries until it gets the lock.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import org.picocontainer.Disposable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link TimeoutSupervisor} that attempts to use a local timeout wheel if on a
 * {@link TimeoutWheelThread}, otherwise falling back to a shared one.
 *
 */
public final class ThreadTimeoutSupervisor
    implements TimeoutSupervisor, Disposable {

    /**
     * The executor's single thread is built by createTimeoutWheelThread, so that thread's wheel
     * becomes the shared default and its drainer runs on this same executor.
     */
    private final ScheduledThreadPoolExecutor defaultExecutor =
        new ScheduledThreadPoolExecutor(1,
            new ThreadFactoryImpl("DefaultTimeoutSupervisor", this::createTimeoutWheelThread));

    @GuardedBy("access guarded by lock")
    private final TimeoutSupervisor defaultTimeoutSupervisor;
    private final Lock lock = new ReentrantLock();


    public ThreadTimeoutSupervisor() throws InterruptedException, ExecutionException {
        // Blocks until the executor's thread has started and returned its own supervisor; get()
        // can throw InterruptedException or ExecutionException.
        defaultTimeoutSupervisor =
            defaultExecutor.submit(() -> ((TimeoutWheelThread) Thread.currentThread()).getTimeoutSupervisor()).get();
    }

    @Override
    public Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit) {
        Thread current = Thread.currentThread();
        // Wheel threads schedule on their own wheel without touching this lock.
        if (current instanceof TimeoutWheelThread) {
            TimeoutSupervisor supervisor = ((TimeoutWheelThread) current).getTimeoutSupervisor();
            return supervisor.scheduleTimeout(task, timeout, unit);
        } else if (lock.tryLock()) {
            try {
                return defaultTimeoutSupervisor.scheduleTimeout(task, timeout, unit);
            } finally {
                lock.unlock();
            }
        } else {
            // The returned handle is the deferred task itself, so cancel works both before and
            // after it schedules. Once dispose has run, execute on the shut-down executor throws
            // RejectedExecutionException.
            DeferredSchedule deferred = new DeferredSchedule(task, timeout, unit);
            defaultExecutor.execute(deferred);
            return deferred;
        }

    }

    @Override
    public void dispose() {
        defaultExecutor.shutdownNow();
    }

    private Thread createTimeoutWheelThread(Runnable runnable, String name) {
        TimeoutWheelThread result = new TimeoutWheelThread(runnable, name);
        // Each drainer task runs while holding the lock, so a drain never overlaps a direct
        // schedule on the shared wheel.
        result.postStart(defaultExecutor, (r) -> {
            lock.lock();
            try {
                r.run();
            } finally {
                lock.unlock();
            }
        });

        return result;
    }

    /**
     * A cancel arriving before the deferred task has scheduled stores NO_OP, so a later run sees a
     * non-null delegate and skips scheduling.
     */
    private static final Cancellable NO_OP = () -> { /* NO OP */ };

    @ThreadSafe
    private final class DeferredSchedule
        implements Runnable, Cancellable {
        private final TimeoutTask task;
        private final long timeout;
        private final TimeUnit unit;

        @GuardedBy("this")
        private Cancellable delegate;

        DeferredSchedule(TimeoutTask task, long timeout, TimeUnit unit) {
            this.task = task;
            this.timeout = timeout;
            this.unit = unit;
        }

        @Override
        public synchronized void run() {
            if (delegate == null) {
                // When the lock is busy, the task requeues itself and tries again. Because run and
                // cancel are synchronized, they never interleave.
                if (lock.tryLock()) {
                    try {
                        delegate = defaultTimeoutSupervisor.scheduleTimeout(task, timeout, unit);
                    } finally {
                        lock.unlock();
                    }
                } else {
                    // Put back on the executor
                    defaultExecutor.execute(this);
                }
            }
        }

        @Override
        public synchronized void cancel() {
            if (delegate == null) {
                delegate = NO_OP;
            } else {
                delegate.cancel();
            }
        }
    }
}
