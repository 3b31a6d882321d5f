package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.queues.SelectorQueue;
import com.dortaria.diffusion.queues.SelectorQueueOwner;
import com.dortaria.diffusion.threads.ThreadManager;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * A Selector used to manage non-blocking channel connections.
 */
public final class APIConnectionSelector extends Thread implements SelectorQueueOwner {

    /**
     * Created lazily and reset to null when the selector thread ends, so the next static call
     * starts a new selector thread.
     */
    private static volatile APIConnectionSelector theInstance = null;
    private Selector theSelector;
    private SelectorQueue<APIConnectionSelectorRequest> theRequestQueue;
    private boolean thisIsRunning = false;

    /**
     * Private constructor.
     *
     * @throws DiffusionException
     *             if the selector cannot be opened.
     */
    private APIConnectionSelector() throws DiffusionException {
        setName("Connection Selector");
        setPriority(Thread.NORM_PRIORITY + 1);
        try {
            theSelector = Selector.open();
        } catch (Throwable ex) {
            throw new DiffusionException("Unable to open a selector", ex);
        }

        theRequestQueue = new SelectorQueue<APIConnectionSelectorRequest>(this);
        // The thread starts inside the constructor and blocks in select() until a key is ready or
        // wakeup() is called.
        start();
    }

    /**
     * Holds the inbound Selector instance.
     *
     * @return the inbound Selector instance.
     */
    private static APIConnectionSelector instance() throws DiffusionException {
        // The second check, made under the lock, stops two callers from each creating a selector
        // thread.
        APIConnectionSelector result = theInstance;
        if (result == null) {
            synchronized (APIConnectionSelector.class) {
                result = theInstance;
                if (result == null) {
                    result = new APIConnectionSelector();
                    theInstance = result;
                }
            }
        }

        return result;
    }

    /**
     * Register a controller with the selector.
     *
     * @param controller
     *            the controller to register.
     */
    public static void register(NIOConnectionController controller) throws DiffusionException {
        instance().registerImpl(controller);
    }

    /**
     * Register the controller.
     *
     * @param controller
     *            the controller to register with the selector.
     */
    private void registerImpl(NIOConnectionController controller) {
        // A null controller is ignored. Registration must run on the selector thread, because
        // register() blocks while a select() is in progress, so the work is queued instead.
        if (controller != null) {
            theRequestQueue.offer(new APIConnectionSelectorRegisterRequest(theSelector, controller));
        }
    }

    /**
     * Resume a controller with the selector.
     *
     * @param controller
     *            the controller to resume with the selector.
     */
    public static void resume(NIOConnectionController controller) throws DiffusionException {
        instance().resumeImpl(controller);
    }

    /**
     * Resume the controller with the selector.
     *
     * @param controller
     *            the controller to resume with the selector.
     */
    private void resumeImpl(NIOConnectionController controller) {
        if (controller != null) {
            theRequestQueue.offer(new APIConnectionSelectorResumeRequest(controller));
        }
    }

    /**
     * Un-register a controller with the selector.
     *
     * @param controller
     *            the controller to un-register.
     */
    public static void unregister(NIOConnectionController controller) throws DiffusionException {
        instance().unregisterImpl(controller);
    }

    /**
     * Un-register the controller.
     *
     * @param controller
     *            the controller to unregister with the selector.
     */
    private void unregisterImpl(NIOConnectionController controller) {
        if (controller != null) {
            theRequestQueue.offer(new APIConnectionSelectorUnregisterRequest(controller));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void wakeUpSelector() {
        // Makes a blocked select() return, so queued requests are run without waiting for I/O.
        theSelector.wakeup();
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        thisIsRunning = true;
        SelectionKey selectionKey = null;
        int selectedKeys = 0;

        try {
            while (thisIsRunning) {
                // This can return 0 after a wakeup, and queued requests are still processed then.
                selectedKeys = theSelector.select();

                //Process any register/resume/unregister requests
                APIConnectionSelectorRequest request;
                // Requests run before ready keys are handled, so a just-cancelled key shows up as
                // invalid or cancelled below.
                while ((request = theRequestQueue.poll()) != null) {
                    request.execute();
                }

                if (selectedKeys > 0) {
                    Iterator<SelectionKey> it = theSelector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        selectionKey = it.next();
                        if (selectionKey.isValid()) {
                            try {
                                // Read interest is cleared before the controller is queued, so the
                                // key is not selected again while a worker reads. The controller's
                                // run() restores it through resume().
                                if (selectionKey.isReadable()) {
                                    //Stop getting selection notifications for the current key
                                    selectionKey.interestOps(0);

                                    //Now get the controller
                                    NIOConnectionController controller = (NIOConnectionController) selectionKey.attachment();
                                    // If the task cannot be queued, the connection is closed as
                                    // lost rather than left with no read interest.
                                    try {
                                        //Queue the controller to process messages
                                        ThreadManager.queueInboundTask(controller);

                                    } catch (Throwable ex) {
                                        //The task could not be queued
                                        APILogs.getLogger().severe("Failure running inbound task", ex);

                                        //Close the controller
                                        controller.close(false);
                                    }
                                }// Is selection key readable
                            } catch (CancelledKeyException ignore) {
                                //Key was cancelled - Do nothing and continue
                            }
                        }// Is key valid ?
                        // Every handled key is removed from the selected set; otherwise select()
                        // would report it again.
                        it.remove();
                    }// While
                }// Have selected keys ?
            } // While running
        } catch (Throwable ex) {
            // Any Throwable ends the loop and the thread, and the selector is then closed.
            thisIsRunning = false;
        }

        //Ensure the selector is closed
        try {
            theSelector.close();
        } catch (Throwable ex) {
            //Nothing we can do
        } finally {
            theSelector = null;
            // Clearing the instance makes the next register, resume or unregister call create a
            // new selector.
            theInstance = null;
        }
    }
}
