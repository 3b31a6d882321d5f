package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

/**
 * Runs tasks in the multiplexer thread.
 */
public interface MultiplexerExecutor {

    /**
     * A task run in the multiplexer thread.
     */
    @FunctionalInterface
    interface Task {

        /**
         * Run the task.
         *
         * @param buffers the multiplexer's buffer pool
         */
        void execute(ByteBufferPool buffers);
    }

    /**
     * Run a task in the multiplexer thread.
     *
     * @param task the task
     */
    void executeInMultiplexer(Task task);
}
