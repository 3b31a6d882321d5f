package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.jctools.queues.MpscBlockingConsumerArrayQueue;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * <p>
 * An execution pool that delivers a fixed pool of threads.
 * </p>
 * <p>
 * An execution pool consists of a fixed number of threads, and the thread assigned to a task is based on the
 * following: {@code abs( Objects.hashCode( key ) % size)}
 * </p>
 */
@ThreadSafe
public final class ExecutionPoolImpl implements ExecutionPool {
    private static final Logger LOG =
        I18nLogger.getLogger(ExecutionPoolImpl.class);

    private static final BackOffIdleStrategy WAIT = new BackOffIdleStrategy();

    /** Configuration for maximum recursion */
    private static final int RECURSION_LIMIT = 1;

    private final String name;

    private final ExecutionThread[] pool;

    /**
     * Create a new instance, with a specified number of threads using the
     * default ThreadFactory.
     *
     * @param name of the pool
     * @param size of the pool
     * @param queueSize of each pool queue and should be power of 2
     */
    public ExecutionPoolImpl(String name, int size, int queueSize) {
        this(name, new ThreadFactoryImpl(name), size, queueSize);
    }

    /**
     * Create a new instance, with a specified number of threads using a
     * specific ThreadFactory.
     *
     * @param name of the pool
     * @param threadFactory to create the threads
     * @param size of the pool
     * @param queueSize of each pool queue and should be power of 2
     */
    public ExecutionPoolImpl(
            String name,
            ThreadFactory threadFactory,
            int size,
            int queueSize) {

        this.name = name;

        if (size < 1) {
            throw new IllegalArgumentException("size: " + size);
        }

        // The queue must have room beyond the one slot kept back for re-submission by the pool's
        // own thread.
        if (queueSize <= RECURSION_LIMIT) {
            throw new IllegalArgumentException("queueSize:" + queueSize);
        }

        pool = new ExecutionThread[size];
        for (int i = 0; i < size; i++) {
            pool[i] = new ExecutionThread(threadFactory, queueSize);
        }
    }

    /**
     * Start the pool (all threads)
     */
    public void start() {
        forEachExecutionThread(ExecutionThread::start);
    }

    /**
     * Stop the pool (all threads). Blocks until all the underlying {@link Thread}s
     * have terminated.
     */
    public void stop() {
        // Signal every thread before waiting on any, so shutdowns overlap instead of running one
        // after another.
        forEachExecutionThread(ExecutionThread::stop);
        forEachExecutionThread(ExecutionThread::waitUntilStopped);
    }

    /**
     * Can be use to monitor or modify the underlying Event Loop Threads.
     * Just don't make 'em too unhappy, huh?
     *
     * @param consumer with access to the thread and the Executor that orchestrates it
     */
    public void forEachThread(BiConsumer<Executor, Thread> consumer) {
        // Calling execute on the supplied Executor bypasses affinity and queues directly on that
        // thread.
        forEachExecutionThread( et -> consumer.accept( et, et.thread ) );
    }

    private void forEachExecutionThread(Consumer<ExecutionThread> consumer) {
        for (ExecutionThread thread : pool) {
            consumer.accept(thread);
        }
    }

    @Override
    public void execute(Object affinityKey, Runnable task) {
        // The remainder is taken before abs, so the result stays in 0..length-1 even for
        // Integer.MIN_VALUE. A null key hashes to 0 and goes to thread 0. Example: hash -7 with 4
        // threads gives -3, so thread 3.
        int tid = Math.abs(Objects.hashCode(affinityKey) % pool.length);
        pool[tid].execute(Objects.requireNonNull(task));
    }

    /**
     * Internal {@link Executor} of tasks. Maintains a single thread, so tasks can be effectively serialized.
     */
    private static final class ExecutionThread implements Executor {
        private final Thread thread;

        private final MpscBlockingConsumerArrayQueue<Runnable> queue;

        private final int recursionProtectionThreshold;

        private volatile boolean stopped = false;

        ExecutionThread(ThreadFactory factory, int queueSize) {
            queue = new MpscBlockingConsumerArrayQueue<>(queueSize);
            thread = factory.newThread(this::process);

            // Other threads may fill the queue only up to this threshold. The last slot is kept
            // for the worker thread itself. Example: capacity 8 gives threshold 7.
            recursionProtectionThreshold = queue.capacity() - RECURSION_LIMIT;
        }

        @Override
        public void execute(Runnable task) {
            // This check is not atomic with the offer, so a task submitted while stop() runs may
            // be queued but never run.
            if (stopped) {
                throw new ThreadPoolStoppedException();
            }
            if (!queue.offerIfBelowThreshold(task, recursionProtectionThreshold)) {
                handleQueueFull( task );
            }
        }

        private void handleQueueFull(Runnable task) {
            // The worker cannot wait for its own queue to drain without deadlocking, so it takes
            // the reserved slot or rejects the task.
            if (thread == Thread.currentThread()) {
                // If a task is recursively spawning further task on the thread that
                // is being tasked with processing them, the queue can be fully
                // occupied by a single task. To help mitigate the impact of this,
                // we provide a buffer (below queue capacity) so that tasks can be
                // recursive within a threshold
                if (!queue.offer(task)) {
                    throw new RejectedExecutionException(
                            "Exceeded recursion limit ["+ RECURSION_LIMIT +"]"
                    );
                }
            } else {
                if (LOG.isErrorEnabled()) {
                    LOG.error( "THREADS_INBOUND_QUEUE_FULL", thread, queue.size() );
                }
                // The submitting thread is held here, backing off, until the queue accepts the
                // task. There is no timeout.
                for (int idleCounter = 0;
                        !queue.offerIfBelowThreshold(task, recursionProtectionThreshold);
                        idleCounter = WAIT.idle(idleCounter)) {
                    // just wait for the queue to have capacity
                }
            }
        }

        void start() {
            thread.start();
        }

        void stop() {
            // The flag is set before the interrupt so that the woken thread sees it in isStopped()
            // and exits.
            stopped = true;
            thread.interrupt();
        }

        void waitUntilStopped() {
            try {
                thread.join(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS);
                if (thread.isAlive()) {
                    // The thread didn't stop on time.
                    // It may not stop (if there is a blocking call inside the Runnable).
                    // We'll at least attempt to give some context via our own latent stacktrace.
                    final SlowToStop e = new SlowToStop(thread);
                    // The exception isn't thrown
                    LOG.warn(
                        "THREAD_POOL_NOT_STOPPING",
                        this,
                        CommonThreadPools.THREAD_JOIN_TIMEOUT_MS,
                        e
                    );
                }
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
        }

        private void process() {
            BlockingQueue<Runnable> q = queue;
            // A task that leaves the interrupt flag set also ends this loop, and any tasks still
            // queued are never run.
            while (!isStopped()) {
                Runnable task;
                try {
                    task = takeNextTask(q);
                }
                catch (InterruptedException e) {
                    // Likely woken by --stopped--
                    // The exit condition will be satisfied, if not, just awaken
                    return;
                }

                runTask(task);
            }
        }

        private static Runnable takeNextTask(BlockingQueue<Runnable> q) throws InterruptedException {
            // Spin and back off before blocking, which avoids the cost of parking the thread
            // during short gaps between tasks.
            for (int idleCounter = 0; idleCounter < WAIT.blockingPollThreshold(); idleCounter = WAIT.idle(idleCounter)) {
                Runnable t = q.poll();
                if (t != null) {
                    return t;
                }
            }
            return q.take();
        }

        /**
         * Only Exception is caught. An Error ends the worker thread, and the remaining tasks for
         * its keys are not run.
         */
        private void runTask(Runnable task) {
            try {
                task.run();
            }
            catch (Exception e) {
                // Log and carry on with the next task
                LOG.error("THREADS_UNCAUGHT_EXCEPTION", thread, e);
            }
        }

        private boolean isStopped() {
            return stopped || thread.isInterrupted();
        }
    }

    @Override
    public String toString() {
        return "Execution Thread Pool '" + name + "'";
    }

    /**
     * Generated on timeouts of thread pools stopping.
     * Allows us to provide some context to the timeout.
     */
    private static final class SlowToStop extends Exception {
        SlowToStop(Thread thread) {
            super( thread.toString() );
            setStackTrace( thread.getStackTrace() );
        }
    }
}
