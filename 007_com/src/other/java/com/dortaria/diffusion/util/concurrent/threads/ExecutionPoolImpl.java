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
 * A fixed size thread pool where {@link #execute(Object, Runnable)}
 * submits tasks keyed on the given identifier to this thread pool,
 * ensuring that tasks for the same identifier are executed by the
 * same thread.
 *
 * <p>The identifier is mapped to an execution thread in a
 * deterministic fashion, so identifiers with the same hash code will be
 * delegated to the same thread.
 *
 */
@ThreadSafe
public final class ExecutionPoolImpl implements ExecutionPool {

    private static final Logger LOG = I18nLogger.getLogger(ExecutionPoolImpl.class);
    private static final BackOffIdleStrategy WAIT = new BackOffIdleStrategy();

    /**
     * One slot in each queue is kept back for tasks that a pool thread submits to its own queue.
     */
    private static final int RECURSION_LIMIT = 1;

    private final String name;
    private final ExecutionThread[] pool;

    /**
     * Creates a new thread pool with specific properties.
     *
     * @param name name of the threads in the thread pool
     * @param size the number of the threads in the pool
     * @param queueSize the thread queue size
     */
    public ExecutionPoolImpl(String name, int size, int queueSize) {
        this(name, new ThreadFactoryImpl(name), size, queueSize);
    }

    /**
     * Creates a new thread pool with specific properties.
     *
     * @param name name of the threads in the thread pool
     * @param threadFactory used to create new threads
     * @param size the number of the threads in the pool
     * @param queueSize the thread queue size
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

        // The queue must have at least one slot beyond the reserved one, so that threads outside
        // the pool can submit at all.
        if (queueSize <= RECURSION_LIMIT) {
            throw new IllegalArgumentException("queueSize:" + queueSize);
        }

        // Threads are only created here. They run once start() is called.
        pool = new ExecutionThread[size];
        for (int i = 0; i < size; i++) {
            pool[i] = new ExecutionThread(threadFactory, queueSize);
        }
    }

    public void start() {
        forEachExecutionThread(ExecutionThread::start);
    }

    public void stop() {
        forEachExecutionThread(ExecutionThread::stop);
        // Every thread is signalled before any is joined, so the threads stop at the same time
        // instead of one after another.
        forEachExecutionThread(ExecutionThread::waitUntilStopped);
    }

    public void forEachThread(BiConsumer<Executor, Thread> consumer) {
        forEachExecutionThread(et -> consumer.accept(et, et.thread));
    }

    private void forEachExecutionThread(Consumer<ExecutionThread> consumer) {
        for (ExecutionThread thread : pool) {
            consumer.accept(thread);
        }
    }

    @Override
    public void execute(Object affinityKey, Runnable task) {
        // The remainder is taken before abs, so the index always falls in [0, length), even for
        // Integer.MIN_VALUE. For example, a hash of -7 with 4 threads gives -3, then 3. A null key
        // hashes to 0 and always maps to thread 0.
        final int tid = Math.abs(Objects.hashCode(affinityKey) % pool.length);
        // A null task is rejected here, so a null from poll in takeNextTask can only mean the
        // queue is empty.
        pool[tid].execute(Objects.requireNonNull(task));
    }

    /**
     * Wrapper of a thread used by this implementation.
     *
     */
    private static final class ExecutionThread implements Executor {

        private final Thread thread;
        private final MpscBlockingConsumerArrayQueue<Runnable> queue;
        private final int recursionProtectionThreshold;
        private volatile boolean stopped = false;

        /**
         * Constructor.
         *
         * @param factory the factory to create the thread with
         * @param queueSize the queue size
         */
        ExecutionThread(ThreadFactory factory, int queueSize) {
            queue = new MpscBlockingConsumerArrayQueue<>(queueSize);
            thread = factory.newThread(this::process);
            // For example, a capacity of 8 gives a threshold of 7. Ordinary offers succeed only
            // while fewer than 7 tasks are queued, which leaves the last slot free.
            recursionProtectionThreshold = queue.capacity() - RECURSION_LIMIT;
        }

        /**
         * Execute the specified command.
         *
         * @param command the command to execute
         */
        @Override
        public void execute(Runnable command) {
            // Once stopped, new tasks are refused. Tasks still queued when the thread exits are
            // never run.
            if (stopped) {
                throw new ThreadPoolStoppedException();
            }

            if (!queue.offerIfBelowThreshold(command, recursionProtectionThreshold)) {
                handleQueueFull(command);
            }
        }

        private void handleQueueFull(Runnable t) {
            // Only this thread drains its queue, so blocking here would deadlock. It takes the
            // reserved slot instead and throws if that slot is already used.
            if (thread == Thread.currentThread()) {
                // Deadlock protection, we can always add the task in the last queue element.
                if (!queue.offer(t)) {
                    throw new RejectedExecutionException("Exceeded recursion limit [" + RECURSION_LIMIT + "]");
                }
            } else {
                if (LOG.isErrorEnabled()) {
                    LOG.error("THREADS_INBOUND_QUEUE_FULL", thread, queue.size());
                }
                int idleCounter = 0;
                while (!queue.offerIfBelowThreshold(t, recursionProtectionThreshold)) {
                    // We must prevent silently dropping tasks,
                    // So we have to block here until space is available.
                    idleCounter = WAIT.idle(idleCounter);
                }
            }
        }

        /**
         * Starts the thread.
         */
        void start() {
            thread.start();
        }

        /**
         * Stops the thread.
         */
        void stop() {
            // The flag is set before the interrupt, so a thread woken out of take() sees that it
            // is stopped.
            stopped = true;
            thread.interrupt();
        }

        /**
         * Waits, up to a timeout, for the thread to stop, if a slow to stop
         * is encountered a stack trace will be warned.
         *
         */
        @SuppressWarnings("ThrowsRuntimeException")
        void waitUntilStopped() {
            try {
                // The wait is bounded. A thread still alive afterwards is only reported, not
                // forced to stop.
                thread.join(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS);
                if (thread.isAlive()) {
                    final SlowToStop e = new SlowToStop(thread);
                    LOG.warn(
                            "THREAD_POOL_NOT_STOPPING",
                            this,
                            CommonThreadPools.THREAD_JOIN_TIMEOUT_MS,
                            e);
                }
            } catch (InterruptedException e) {
                // If interrupted here, stop() gives up joining the remaining threads.
                throw new DiffusionInterruptedException(e);
            }
        }

        /**
         * Runnable method of the thread.
         */
        @SuppressWarnings({
            "ThreadYield",
            "PMD.AvoidCatchingGenericException"
        })
        private void process() {
            final BlockingQueue<Runnable> q = queue;
            while (!isStopped()) {
                final Runnable task;
                try {
                    task = takeNextTask(q);
                } catch (InterruptedException e) {
                    return;
                }
                runTask(task);
            }
        }

        private static Runnable takeNextTask(BlockingQueue<Runnable> q) throws InterruptedException {
            // Polling with back-off continues until the idle counter reaches
            // blockingPollThreshold. After that the thread blocks in take(), using less CPU at the
            // cost of wake-up latency.
            for (int idleCounter = 0; idleCounter < WAIT.blockingPollThreshold(); idleCounter = WAIT.idle(idleCounter)) {
                final Runnable t = q.poll();
                if (t != null) {
                    return t;
                }
            }
            return q.take();
        }

        private void runTask(Runnable task) {
            try {
                task.run();
            } catch (Exception e) {
                LOG.error("THREADS_UNCAUGHT_EXCEPTION", thread, e);
            }
        }

        private boolean isStopped() {
            // An interrupt flag left set by a task also ends the loop once that task has finished.
            return stopped || thread.isInterrupted();
        }

    }

    @Override
    public String toString() {
        return "Execution Thread Pool '" + name + "'";
    }

    /**
     * Slow to stop exception, created when a thread has not stopped
     * within a reasonable time limit.
     *
     */
    private static final class SlowToStop extends Exception {

        /**
         * Creates a new Slow To Stop {@link Exception}.
         *
         * @param thread the thread which was slow to stop, the
         * exception will be given the thread's stacktrace
         */
        SlowToStop(Thread thread) {
            super(thread.toString());
            // The stack trace of the stuck thread is used, not the caller's, so the log shows
            // where it is blocked.
            setStackTrace(thread.getStackTrace());
        }

    }

}
