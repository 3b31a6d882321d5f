package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Utility used to process a set of selection keys.
 *
 */
@Immutable
public class SelectedKeyProcessor {
    private static final Logger LOG = I18nLogger.getLogger(SelectedKeyProcessor.class);
    private static final SelectedKeyProcessor INSTANCE = new SelectedKeyProcessor();

    /**
     * Create an instance of the key processor that is appropriate for the selector set implementation.
     *
     * @param selector the selector instance to create the key processor for
     * @param disableSelectorOptimisation set to {@code true} if the selector set optimisation should be disabled
     * @return a key processor
     */
    public static SelectedKeyProcessor createKeyProcessor(Selector selector, boolean disableSelectorOptimisation) {
        // With this default, the optimised key array starts with room for 1024 keys and doubles in
        // size whenever more are selected.
        return createKeyProcessor(selector, disableSelectorOptimisation, 1024);
    }

    /**
     * Create an instance of the key processor that is appropriate for the selector set implementation.
     *
     * @param selector the selector instance to create the key processor for
     * @param disableSelectorOptimisation set to {@code true} if the selector set optimisation should be disabled
     * @param initialKeys the initial capacity of the set of keys once optimisation has been applied
     * @return a key processor
     */
    static SelectedKeyProcessor createKeyProcessor(
        Selector selector,
        boolean disableSelectorOptimisation,
        int initialKeys) {
        // If the optimisation is disabled or cannot be applied, the shared stateless instance is
        // returned, and it reads keys through the selector's public selected-key set.
        if (disableSelectorOptimisation) {
            LOG.trace("Selector set optimisation disabled");
        } else {
            final OptimisedSelectedKeys set = createOptimisedSet(selector, initialKeys);
            if (set != null) {
                return new OptimisedSelectedKeyProcessor(set);
            }
        }

        return INSTANCE;
    }

    /**
     * Processes every key the last select reported, then clears the set. The selector never
     * removes keys itself, so without the clear they would be reported again on the next select.
     */
    public void handleKeys(Selector selector) throws ClosedSelectorException {
        final Set<SelectionKey> keys = selector.selectedKeys();

        for (SelectionKey selectedKey : keys) {
            notifyKeySelected(selectedKey);
        }

        keys.clear();
    }

    private static boolean isSet(int ops, int bits) {
        return (ops & bits) != 0;
    }

    private static void notifyKeySelected(SelectionKey selectedKey) {
        if (selectedKey.isValid()) {
            try {
                // Ready operations are masked by the current interest set, so an operation whose
                // interest was cleared after the select is not dispatched.
                final int ops = selectedKey.readyOps() & selectedKey.interestOps();

                // Read is handled before accept, and both before write. Each handler clears its
                // own interest bit first, so a later check on the same key still uses the ops
                // computed above.
                if (isSet(ops, SelectionKey.OP_READ)) {
                    onReadable(selectedKey);
                }

                if (isSet(ops, SelectionKey.OP_ACCEPT)) {
                    onAcceptable(selectedKey);
                }

                if (isSet(ops, SelectionKey.OP_WRITE)) {
                    onWritable(selectedKey);
                }
            } catch (CancelledKeyException e) {
                /*
                 * Key has been cancelled while processing its readiness.
                 *
                 * Ignore.
                 */
                LOG.trace("Cancelled key", e);
            }
        }
    }

    /**
     * The key's attachment must be the NIOConnector, and its channel must be a
     * ServerSocketChannel.
     */
    private static void onAcceptable(SelectionKey key) {
        final NIOConnector connector = (NIOConnector) key.attachment();

        try {
            final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

            final SocketChannel socketChannel = serverSocketChannel.accept();

            // A non-blocking accept returns null when no connection is pending, so there is
            // nothing to set up.
            if (socketChannel == null) {
                return;
            }

            connector.channelSetup(socketChannel);
        } catch (ClosedChannelException | NotYetBoundException cce) {
            LOG.warn(
                "IO_NIO_UNABLE_TO_ACCEPT_CONNECTION",
                connector,
                cce,
                cce);
        } catch (IOException e) {
            // At error level only the message is logged. The stack trace is logged only when debug
            // is enabled.
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "IO_NIO_UNABLE_TO_ACCEPT_CONNECTION",
                    connector,
                    e.getMessage());
            }

            LOG.debug(
                "Connector '{}:' - Unable to accept connection",
                connector,
                e);
        }
    }

    /**
     * Read interest is removed before the task is scheduled, so the selector does not keep
     * reporting the key while the read is pending. The attachment must be a KeyAttachment.
     */
    private static void onReadable(SelectionKey key) {
        // Clear read interest
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);

        final InboundTask task = keyToAttachment(key).getReadTask();

        task.schedule();
    }

    /**
     * Write interest is removed in the same way before the write task is notified.
     */
    private static void onWritable(SelectionKey key) {
        // Clear write interest
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);

        final WriteSelectorCallbacks writeTask =
            keyToAttachment(key).getWriteTask();

        LOG.trace("Notifying key is ready: {}", key);
        writeTask.notifyReady();
    }

    private static KeyAttachment keyToAttachment(SelectionKey selectedKey) {
        return (KeyAttachment) selectedKey.attachment();
    }

    /**
     * Selected key processor for optimised key sets.
     */
    @Immutable
    private static final class OptimisedSelectedKeyProcessor extends SelectedKeyProcessor {
        /**
         * This set replaces the selector's own selected-key set, so it must only be used from the
         * thread that runs select.
         */
        private final OptimisedSelectedKeys optimisedKeySet;

        /**
         * Constructor.
         */
        OptimisedSelectedKeyProcessor(OptimisedSelectedKeys optimisedKeySet) {
            this.optimisedKeySet = optimisedKeySet;
        }

        /**
         * The selector argument is not used. Keys come straight from the array the selector
         * filled, because this set's iterator throws and the base implementation cannot be used
         * with it.
         */
        @Override
        public void handleKeys(Selector loopSelector) {
            optimisedKeySet.processKeys();
        }
    }

    /**
     * Create the optimised selected keys implementation.
     *
     * @param selector the selector instance to optimise
     * @param initialKeys the initial capacity to use
     * @return the set or {@code null} if it cannot be applied
     */
    private static OptimisedSelectedKeys createOptimisedSet(Selector selector, int initialKeys) {
        try {
            final ClassLoader system = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                @Override
                public ClassLoader run() {
                    return ClassLoader.getSystemClassLoader();
                }
            });

            // Obtain the class sun.nio.ch.SelectorImpl
            final Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl", false, system);

            // Both the internal and the public selected-key fields are pointed at the same
            // array-backed set, so the selector adds keys directly into it.
            final Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
            final Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");

            selectedKeysField.setAccessible(true);
            publicSelectedKeysField.setAccessible(true);

            final OptimisedSelectedKeys keySet = new OptimisedSelectedKeys(initialKeys);
            selectedKeysField.set(selector, keySet);
            publicSelectedKeysField.set(selector, keySet);

            LOG.trace("Applied selector set optimisation to {}", selector);
            return keySet;
        } catch (ClassNotFoundException | NoSuchFieldException | RuntimeException | IllegalAccessException e) {
            LOG.trace("Selector set optimisation could not be applied to {}", selector, e);
            return null;
        }
    }

    /**
     * Optimised set of selected keys.
     */
    @NotThreadSafe
    private static final class OptimisedSelectedKeys extends AbstractSet<SelectionKey> {
        private SelectionKey[] keys;
        private int size;

        /**
         * Constructor.
         *
         * @param initialKeys the initial capacity of the key array
         */
        OptimisedSelectedKeys(int initialKeys) {
            keys = new SelectionKey[initialKeys];
        }

        @Override
        public boolean add(SelectionKey o) {
            // Grows by doubling when full. For example, with an initial capacity of 1024, adding
            // the 1025th key copies the array into one of 2048.
            final int s = size++;
            if (s == keys.length) {
                keys = Arrays.copyOf(keys, keys.length << 1);
            }

            keys[s] = o;
            return true;
        }

        /**
         * The size is reset before dispatching, so keys added while processing is under way start
         * again at index 0. The array itself is reused, not reallocated.
         */
        void processKeys() {
            // Copy out and reset the array
            final SelectionKey[] ks = keys;
            final int s = size;
            size = 0;

            for (int i = 0; i < s; ++i) {
                final SelectionKey k = ks[i];

                // Allow key and selector to be gc'ed
                ks[i] = null;

                notifyKeySelected(k);
            }
        }

        @Override
        public int size() {
            return size;
        }

        /**
         * Keys are only ever removed in bulk by processKeys. Single removal and lookup are not
         * supported and always report failure.
         */
        @Override
        public boolean remove(Object o) {
            // Returning false indicates that the element has not been removed.
            return false;
        }

        @Override
        public boolean contains(Object o) {
            // Always reports the key as absent.
            return false;
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            throw new UnsupportedOperationException();
        }
    }

}
