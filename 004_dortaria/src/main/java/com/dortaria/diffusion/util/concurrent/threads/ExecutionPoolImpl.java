package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.Objects;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Simple implementation of {@link ExecutionPool}.
 */
@ThreadSafe
public final class ExecutionPoolImpl implements ExecutionPool {

    /**
     * Lines come from the class's own logger, under message keys such as
     * THREADS_UNCAUGHT_EXCEPTION.
     */
    private static final Logger LOG = I18nLogger.getLogger(ExecutionPoolImpl.class);

    /**
     * One entry per thread, each with its own bounded queue. A task always goes to exactly one
     * thread.
     */
    private final ExecutionThread[] pool;
    private final QueueFullHandler queueFullHandler;

    /**
     * Constructor of the pooled set threads that will execute the delivery of events.
     *
     * @param name the name to be used by threads
     * @param size the number of threads
     * @param queueSize the size of the queue
     * @param queueFullHandler to be used when the thread queue is full
     */
    public ExecutionPoolImpl(String name, int size, int queueSize, QueueFullHandler queueFullHandler) {
        this(new ThreadFactoryImpl(name), size, queueSize, queueFullHandler);
    }

    /**
     * Constructor of the pooled set threads, made by a given factory.
     *
     * @param threadFactory the factory of the threads
     * @param size the number of threads
     * @param queueSize the size of the queue
     * @param queueFullHandler to be used when the thread queue is full
     */
    public ExecutionPoolImpl(ThreadFactory threadFactory, int size, int queueSize, QueueFullHandler queueFullHandler) {
        this.queueFullHandler = Objects.requireNonNull(queueFullHandler);

        if (size < 1) {
            throw new IllegalArgumentException("Size: " + size);
        }

        this.pool = new ExecutionThread[size];
        for (int i = 0; i < size; i++) {
            // Threads are created here but only run after start(). queueSize must be at least 1,
            // or ArrayBlockingQueue rejects it.
            this.pool[i] = new ExecutionThread(threadFactory, queueSize);
        }

    }

    /**
     * Start the thread pool.
     */
    public void start() {
        for (ExecutionThread thread : this.pool) {
            thread.start();
        }
    }

    /**
     * Stop the thread pool.
     */
    public void stop() {
        for (ExecutionThread thread : this.pool) {
            thread.stop();
        }
    }

    /**
     * Pass each thread of the pool, with an executor that runs tasks on it,
     * to a consumer.
     *
     * @param consumer the consumer
     */
    public void forEachThread(BiConsumer<Executor, Thread> consumer) {
        for (ExecutionThread thread : this.pool) {
            consumer.accept(thread::execute, thread.thread);
        }
    }

    @Override
    public void execute(Object affinityKey, Runnable task) {
        // The same key object always maps to the same thread, so tasks for one key submitted from
        // outside the pool run in order. Keys are compared by identity, not equals, and a null key
        // hashes to 0, giving thread 0. The remainder can be negative: hash -7 with 4 threads
        // gives -3, abs 3.
        int tid = Math.abs(System.identityHashCode(affinityKey) % this.pool.length);
        this.pool[tid].execute(Objects.requireNonNull(task));
    }

    /**
     * Component for handling the case of a queue being full.
     */
    public interface QueueFullHandler {

        /**
         * Handle a task being rejected.
         *
         * @param task the task to be handled
         * @param queue the queue for this thread
         * @param thread the thread that could not accept the task
         */
        void handleQueueFull(Runnable task, BlockingQueue<Runnable> queue, Thread thread);
    }

    /**
     * A thread from within the pool.
     */
    private final class ExecutionThread {

        private final Thread thread;
        private final BlockingQueue<Runnable> queue;
        private volatile boolean stopped = false;

        ExecutionThread(ThreadFactory factory, int queueSize) {
            this.queue = new ArrayBlockingQueue<>(queueSize);
            this.thread = factory.newThread(new ExecutionRunnable());
        }

        public void execute(Runnable task) {
            if (this.stopped) {
                throw new RejectedExecutionException(this.thread + " stopped");
            } else if (this.thread == Thread.currentThread()) {
                task.run();
            } else if (!this.queue.offer(task)) {
                queueFullHandler.handleQueueFull(task, this.queue, this.thread);
            }
        }

        void start() {
            this.thread.start();
        }

        void stop() {
            this.stopped = true;
            // The interrupt wakes take(). Tasks still queued are not run, and later execute calls
            // throw.
            this.thread.interrupt();
        }


        /**
         * Runnable for execution thread, containing a task taken from the queue.
         */
        private class ExecutionRunnable implements Runnable {

            @Override
            public void run() {
                try {
                    while (!ExecutionThread.this.stopped) {
                        Runnable task = ExecutionThread.this.queue.take();
                        try {
                            task.run();
                        } catch (Exception e) {
                            LOG.error("THREADS_UNCAUGHT_EXCEPTION", ExecutionThread.this.thread, e);
                        }
                    }
                } catch (InterruptedException e) {
                    LOG.debug("{}: stopping due to interrrupt", ExecutionThread.this.thread);
                }
            }
        }
    }

}
