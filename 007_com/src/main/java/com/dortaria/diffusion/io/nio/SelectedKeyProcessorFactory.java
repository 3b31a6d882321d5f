package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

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
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Function to process the selected keys from a selector.
 *
 * <h2>Optimisation</h2>
 * Unless disabled, the selected key sets held internally by
 * <pre>sun.nio.ch.SelectorImpl</pre> are replaced with a specialised set that
 * dispatches each key as soon as the selector adds it, and keeps no
 * elements. Its size is zeroed after each select. Using the selector's
 * {@link Set} of selected keys externally will produce an empty set if this
 * optimisation is enabled.
 * <p>
 * If the fields cannot be replaced, the selector's own selected key set is
 * processed and cleared after each select.
 */
@Immutable
final class SelectedKeyProcessorFactory {
    private static final Logger LOG = I18nLogger.getLogger(SelectedKeyProcessorFactory.class);

    private SelectedKeyProcessorFactory() {
    }

    /**
     * Create a function for processing the selected keys from a {@link Selector}.
     *
     * @param selector the selector to process
     * @param disableOptimisation whether the selected key set optimisation is disabled
     * @return the {@link SelectedKeyProcessor}
     */
    static SelectedKeyProcessor createKeyProcessor(Selector selector, boolean disableOptimisation) {
        if (disableOptimisation) {
            LOG.trace("Selector set optimisation disabled");
        } else {
            ImmediatelyDispatchSelectedKey set = createOptimisedSet(selector);
            if (set != null) {
                // The optimised set has already dispatched every key while the select ran, so this
                // processor only resets the count. It ignores the selector it is passed.
                return ignored -> set.zeroSize();
            }
        }

        // Default which processes the selector's own selected key set.
        return SelectedKeyProcessorFactory::handleKeys;
    }

    private static void handleKeys(Selector selector) throws ClosedSelectorException {
        final Set<SelectionKey> keys = selector.selectedKeys();

        for (SelectionKey selectedKey : keys) {
            notifyKeySelected(selectedKey);
        }

        // The selector never removes keys from its selected set. Without this clear, keys handled
        // here would be dispatched again after every later select.
        keys.clear();
    }

    private static boolean isSet(final int mask,
                                 final int value) {

        return (mask & value) != 0;
    }

    private static void notifyKeySelected(final SelectionKey selectedKey) {
        if (selectedKey.isValid()) {
            try {
                // Only ops that are both ready and still of interest are dispatched. For example,
                // if read interest was removed while its task is pending, a stale ready read is
                // not scheduled twice.
                final int ops = selectedKey.readyOps() & selectedKey.interestOps();

                // Accept keys carry an NIOConnector attachment, while read and write keys carry an
                // InboundTask. An accept key therefore never reaches the cast below.
                if (isSet(ops, SelectionKey.OP_ACCEPT)) {
                    onAcceptable(selectedKey);
                } else {
                    final InboundTask attachment = (InboundTask) selectedKey.attachment();

                    if (isSet(ops, SelectionKey.OP_READ)) {
                        onReadable(selectedKey, attachment);
                    }

                    if (isSet(ops, SelectionKey.OP_WRITE)) {
                        onWritable(selectedKey, attachment);
                    }
                }
            } catch (CancelledKeyException e) {
                LOG.trace("Cancelled key", e);
            }
        }
    }

    /**
     * A connection can be accepted for a {@link ServerSocketChannel}
     * key.
     *
     * @param key the key
     */
    private static void onAcceptable(final SelectionKey key) {
        final NIOConnector connector = (NIOConnector) key.attachment();

        try {
            final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
            final SocketChannel socketChannel = serverSocketChannel.accept();

            // On a non-blocking server channel, accept returns null when no connection is pending.
            if (socketChannel == null) {
                // No connection was pending.
                return;
            }

            connector.channelSetup(socketChannel);
        } catch (final ClosedChannelException | NotYetBoundException cce) {
            LOG.warn("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, cce, cce);
        } catch (final IOException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, e.getMessage());
            }
            LOG.debug("Connector '{}:' - Unable to accept connection", connector, e);
        }
    }

    /**
     * Data can be read.
     *
     * @param key the key
     * @param attachment the task
     */
    private static void onReadable(final SelectionKey key,
                                   final InboundTask attachment) {
        // Stop selecting for reads until the task is scheduled again.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
        attachment.schedule();
    }

    /**
     * Data can now be written.
     *
     * @param key the key
     * @param attachment the task
     */
    private static void onWritable(final SelectionKey key,
                                   final InboundTask attachment) {
        LOG.trace("Notifying key is ready: {}", key);

        // Stop selecting for writes until requested again.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        attachment.getWriteCallback().notifyReady();
    }

    /**
     * Create the set and return the updated set for querying.
     *
     * @param selector the selector whose selected key sets are replaced
     * @return The new set or {@code null} if not available
     */
    private static ImmediatelyDispatchSelectedKey createOptimisedSet(final Selector selector) {
        try {
            final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

            // Passing false loads the class without running its static initialisers.
            final Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl", false, systemClassLoader);

            final Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
            final Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");

            final long selectedKeysFieldOffset = UnsafeAccess.UNSAFE.objectFieldOffset(selectedKeysField);
            final long publicSelectedKeysFieldOffset = UnsafeAccess.UNSAFE.objectFieldOffset(publicSelectedKeysField);

            // A field is replaced only if both offsets are known. Otherwise the selector keeps its
            // own set and handleKeys is used.
            if (selectedKeysFieldOffset != -1L && publicSelectedKeysFieldOffset != -1L) {
                final ImmediatelyDispatchSelectedKey keySet = new ImmediatelyDispatchSelectedKey();

                // Both fields point to the same dispatching set. Keys the selector adds and the
                // set returned by selectedKeys() are therefore one object, which always appears
                // empty from outside.
                UnsafeAccess.UNSAFE.putObject(selector, selectedKeysFieldOffset, keySet);
                UnsafeAccess.UNSAFE.putObject(selector, publicSelectedKeysFieldOffset, keySet);

                LOG.trace("Applied selector set optimisation to {}", selector);
                return keySet;
            } else {
                LOG.warn("IO_NIO_SELECTOR_SET_OPTIMISATION_FAILED", selector);
            }

        } catch (final ReflectiveOperationException | SecurityException e) {
            // The selector is left unchanged.
            LOG.warn("IO_NIO_SELECTOR_SET_OPTIMISATION_FAILED", selector, e);
        }
        return null;
    }

    /**
     * A {@link Set} of {@link java.nio.channels.SelectionKey} that dispatches
     * each key as soon as it is added and keeps no elements.
     *
     * It is assumed that the set is only ever used internally and is only
     * accessed via a single thread (the IO thread).
     *
     * <ul>
     * <li>Set is reset with {@link #zeroSize()} after each select()</li>
     * <li>Size is the number of SelectionKeys added since the last reset.</li>
     * </ul>
     */
    @NotThreadSafe
    private static final class ImmediatelyDispatchSelectedKey extends AbstractSet<SelectionKey> {
        /**
         * This counts adds since the last zeroSize, not held elements. One key added twice counts
         * twice.
         */
        private int size = 0;

        @Override
        public boolean add(final SelectionKey key) {
            SelectedKeyProcessorFactory.notifyKeySelected(key);
            size++;
            // Every add reports the key as new, even if the same key was added before.
            return true;
        }

        /**
         * Reset the number of elements in the set.
         */
        void zeroSize() {
            size = 0;
        }

        @Override
        public int size() {
            return this.size;
        }

        @Override
        public boolean remove(final Object o) {
            // No key is ever held, so there is never anything to remove.
            return false;
        }

        @Override
        public boolean contains(final Object o) {
            // Always false, since no key is held. Every add is dispatched.
            return false;
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            // Iterating is unsupported, so handleKeys must never be used with this set.
            throw new UnsupportedOperationException();
        }

    }
}
