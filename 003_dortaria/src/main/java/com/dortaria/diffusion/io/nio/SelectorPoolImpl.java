package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.IOConfig;
import com.dortaria.diffusion.logs.I18nUtils;

import java.nio.channels.Selector;
import java.util.EmptyStackException;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * Provides a pool of temporary Selectors.
 *
 *
 */
public class SelectorPoolImpl {

    private static final Logger LOG =
        LoggerFactory.getLogger(SelectorPoolImpl.class);

    /**
     * Timeout for acquiring a selector. If it takes longer
     * then we may be in trouble.
     */
    private static final long TIMEOUT = 5000;

    /**
     * A stack of Selectors.
     */
    private Stack<Selector> theSelectors = new Stack<Selector>();

    /**
     * Create a new SelectPool.
     */
    SelectorPoolImpl() {
        try {
            final int MAXIMUM_TEMPORARY_SELECTORS = IOConfig.MAXIMUM_TEMPORARY_SELECTORS;
            for (int i = 0; i < MAXIMUM_TEMPORARY_SELECTORS; i++) {
                // Opening stops at the first failure, leaving a smaller pool with no error
                // reported.
                theSelectors.add(Selector.open());
            }
        } catch (Throwable ignore) {
            //Allow initialization to proceeed without a full set of
            //selectors - failure will occur when we try to acquire a selector
            //and bail out or log an error, but we can still attempt to
            //proceed.
        }
    }

    /**
     * Retrieve a selector object from the temporary selector pool.
     * If none is available, waits up to two timeout periods for one
     * to be returned, then returns null if still none is available.
     *
     * @return the allocated Selector or null
     */
    Selector getSelector() {
        Selector selector = null;

        //Selectors are shared, so we lock it here to stop one thread
        //borrowing too many selectors.
        synchronized (theSelectors) {
            try {
                // The size is checked first. The EmptyStackException catch is only a fallback.
                if (theSelectors.size() != 0) {
                    selector = theSelectors.pop();

                    return selector;
                }
            } catch (EmptyStackException ignore) {
                //Fail-safe - we shouldn't fail
                //in our attempts to get a selector.
            }

            //Already synchronized on theSelectors.
            //Wait up to the maximum period (two attempts)
            //for another selector to be assigned.
            int attempts = 0;

            // Waiting releases the lock so returnSelector can push. Two waits of 5000 ms give a
            // wait of about 10 s at most. A wakeup that finds the stack still empty uses up an
            // attempt. An interrupt ends the wait early.
            try {
                //Make 2 attempts to find a Selector - if
                //not, then continue and log a message.
                while (selector == null && attempts < 2) {
                    theSelectors.wait(TIMEOUT);

                    try {
                        if (theSelectors.size() != 0) {
                            selector = theSelectors.pop();
                        }
                    } catch (EmptyStackException ignore) {
                        // Leaves the loop with no selector.
                        break;
                    }

                    attempts++;
                }
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }

            //If the selector is still null, then we can't
            //assign a selector to this connection - log this.
            if (selector == null && LOG.isWarnEnabled()) {
                // The warning is logged only when no selector could be obtained.
                LOG.warn(I18nUtils.getText("IO_NIO_UNABLE_TO_ASSIGN_SELECTOR"));
            }

            return selector;
        }
    }

    /**
     * Return a selector to the pool.
     *
     * @param selector SelectorChannel that was
     * allocated from the SelectorPool.
     */
    void returnSelector(Selector selector) {
        if (selector != null) {
            //Make sure the selector is open
            //else return a different one.
            Selector selectorToReturn = selector;
            // A closed selector is replaced by a newly opened one to keep the pool size. If
            // opening fails, the pool shrinks by one.
            if (!selectorToReturn.isOpen()) {
                try {
                    selectorToReturn = Selector.open();
                } catch (Exception ex) {
                    return;
                }
            }

            synchronized (theSelectors) {
                //Return the selector back to the pool and
                //notify if someone waiting....
                theSelectors.push(selectorToReturn);
                // Wakes a single waiter, and only when the stack goes from empty to one entry.
                if (theSelectors.size() == 1) {
                    theSelectors.notify();
                }
            }
        }
    }

}
