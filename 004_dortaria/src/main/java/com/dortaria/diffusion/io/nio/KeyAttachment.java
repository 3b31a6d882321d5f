package com.dortaria.diffusion.io.nio;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds the reading and writing tasks.
 */
@NotThreadSafe
public final class KeyAttachment {

    private final InboundTask readTask;

    /**
     * Unlike the read task, this may be set or replaced after construction. It stays null until
     * setWriteTask is called.
     */
    private WriteSelectorCallbacks writeTask;

    /**
     * Constructor.
     *
     * @param readTask read task.
     */
    public KeyAttachment(InboundTask readTask) {
        this.readTask = readTask;
    }

    /**
     * @return the read task.
     */
    public InboundTask getReadTask() {
        return readTask;
    }

    /**
     * @param callbacks callbacks for write task.
     */
    public void setWriteTask(WriteSelectorCallbacks callbacks) {
        writeTask = callbacks;
    }

    /**
     * @return the write task.
     */
    public WriteSelectorCallbacks getWriteTask() {
        return writeTask;
    }
}
