package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.properties.DiffusionProperties;

import java.nio.channels.Selector;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * This class provides selectors to use while blocking waiting to write to a
 * {@link java.nio.channels.SocketChannel}
 * 
 */
public class SelectorFactory {

    /**
     * Default number of selectors to use.
     */
    private static final int DEFAULT_NUMBER_OF_SELECTORS = 20;

    /**
     * Time to wait for another selector if we don't get one immediately
     */
    private static final long theTimeout = 5000;
    /**
     * Pool size comes from configuration, with a default of 20.
     */
    private static final int theMaxSelectors = DiffusionProperties.getOutputWriterSelectors(DEFAULT_NUMBER_OF_SELECTORS);
    private Stack<Selector> theSelectors = new Stack<Selector>();
    private static volatile SelectorFactory theSelectorFactory;

    /**
     * The pool is created on first use, which opens all its selectors at that point.
     */
    private static SelectorFactory instance() {
        if (theSelectorFactory == null) {
            synchronized (SelectorFactory.class) {
                if (theSelectorFactory == null) {
                    theSelectorFactory = new SelectorFactory();
                }
            }
        }
        return theSelectorFactory;
    }

    private SelectorFactory() {
        int i = 0;
        try {
            // The first failed open stops filling. The pool may then hold fewer selectors than
            // configured, or none.
            for (; i < theMaxSelectors; ++i) {
                theSelectors.add(Selector.open());
            }

        } catch (Throwable ignore) {
        }
    }

    /**
     * Return a {@link Selector} to use for write operations
     * 
     * @return a {@link Selector} to use for write operations or <b>null</b> if
     *         none is currently available.
     */
    public static Selector getSelector() {
        return instance().getSelectorImpl();
    }

    /**
     * Method to return selector from selector pool.
     * 
     * @return {@link Selector} or <b>null</b> if an appropriate one cannot
     *         be found
     */
    private Selector getSelectorImpl() {
        // This lock guards the stack and is also the monitor used for wait and notify with
        // returnSelectorImpl.
        synchronized (theSelectors) {
            Selector selector = null;
            try {
                // If something in the stack
                if (theSelectors.size() != 0) {
                    // Pop it off
                    selector = theSelectors.pop();
                    return selector;
                }
                // If nothing there then wait for something
            } catch (EmptyStackException ex) {
                // Intentional fall through
            }
            int attempts = 0;
            try {
                while ((selector == null) && (attempts < 2)) {
                    // Waiting releases the lock so a returning thread can push. With two tries of
                    // 5000 ms, a caller waits about 10 s at most before getting null.
                    theSelectors.wait(theTimeout);
                    try {
                        if (theSelectors.size() != 0) {
                            selector = theSelectors.pop();
                        }
                    } catch (EmptyStackException ex) {
                        // Intentional fall through
                        break;
                    }
                    // A wakeup that finds the stack empty still uses up one of the two tries.
                    ++attempts;
                }
            } catch (InterruptedException ex) {
                // Intentional fall through
                Thread.currentThread().interrupt();
            }
            // After an interrupt this returns whatever was found, possibly null. The interrupt
            // status is restored.
            return selector;
        }
    }

    /**
     * @param selector the {@link Selector} to return to the pool -
     *            {@link Selector} passed in is just thrown away if something
     *            fails
     */
    public static final void returnSelector(Selector selector) {
        instance().returnSelectorImpl(selector);
    }

    private void returnSelectorImpl(Selector selector) {
        if (selector != null) {
            Selector selectorToReturn = selector;
            // A closed selector is replaced by a new one so the pool keeps its size. If the open
            // fails, the pool shrinks by one.
            if (!selectorToReturn.isOpen()) {
                try {
                    selectorToReturn = Selector.open();
                } catch (Exception ex) {
                    return;
                }
            }
            synchronized (theSelectors) {
                theSelectors.push(selectorToReturn);
                // Callers only wait while the stack is empty. One waiter is woken when it gains
                // its first entry.
                if (theSelectors.size() == 1) {
                    theSelectors.notify();
                }
            }
        }
    }
}
