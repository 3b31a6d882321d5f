package com.dortaria.diffusion.io.nio;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * Class used by the handleInput methods of NIOTaskHandlers to tell the task how to continue operations.
 *
 *
 */
public abstract class NIOTaskControl {

    private final boolean thisHasNewHandler;
    private final NIOTaskHandler theNextHandler;
    private final boolean thisReenters;
    private final boolean thisResumesSelection;

    /**
     * Create a new NIOTaskControl.
     *
     * @param newHandler If true, the next handler will be passed.
     * @param nextHandler The new handler to use.
     * @param reenter If true, re-enter this handler without waiting for the next
     * read.
     * @param resumeSelection If true, re-enable selection on the SelectionKey.
     */
    protected NIOTaskControl(boolean newHandler, NIOTaskHandler nextHandler,
                          boolean reenter, boolean resumeSelection) {
        // The next handler is kept only when newHandler is true. A handler passed with newHandler
        // false is dropped.
        if (newHandler) {
            thisHasNewHandler = true;
            // It may be null, and NIOTask then closes the task instead of switching.
            theNextHandler = nextHandler;
        } else {
            thisHasNewHandler = false;
            theNextHandler = null;
        }
        // Reenter takes priority over resume: if both are true, only reenter is set. The two flags
        // are therefore never true together.
        if (reenter) {
            thisReenters = true;
            thisResumesSelection = false;
        } else {
            thisReenters = false;
            thisResumesSelection = resumeSelection;
        }
    }

    /**
     * Return true if the task handler has changed.
     *
     * @return True if the task handler has changed.
     */
    public final boolean hasNewHandler() {
        return thisHasNewHandler;
    }

    /**
     * Return the new NIOTaskHandler.
     *
     * @return Next handler to use to handle further input on this connection.
     */
    public final NIOTaskHandler getNextHandler() {
        return theNextHandler;
    }

    /**
     * Return true if this sub-class wishes to resume the selection process.
     * Once the read has finished, the operation won't be added to the selection queue until this is called.
     *
     * @return True if selection should be resumed.
     */
    public final boolean resumesSelection() {
        return thisResumesSelection;
    }

    /**
     * Return true if the current handler wishes to handle it's input immediately.
     * i.e. it's marked itself as suspended but actually still wants to
     * be called immediately on the current thread.
     *
     * @return True if the current handler wishes to handle it's input immediately.
     */
    public final boolean reenters() {
        return thisReenters;
    }

}
