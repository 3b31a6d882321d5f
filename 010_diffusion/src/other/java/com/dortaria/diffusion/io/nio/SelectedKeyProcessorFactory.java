/*
 * Decides how keys chosen by a selector's select call are handled, either by iterating and
 * clearing the selector's selected-key set, or by swapping the JDK selector's internal key sets
 * for a set that handles each key as the selector adds it. Both paths share one dispatch routine:
 * an acceptable key accepts a connection and hands it to the connector, while a readable or
 * writable key drops that interest bit and triggers the attachment's read task or write callback.
 * The swapped-in set keeps only a counter, which grows with each added key and is reset by the
 * returned processor after each select.
 */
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
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A factory for {@link SelectedKeyProcessor selected key processors}.
 */
@Immutable
final class SelectedKeyProcessorFactory {
    private static final Logger LOG = I18nLogger.getLogger(SelectedKeyProcessorFactory.class);

    private SelectedKeyProcessorFactory () {
    }

    /**
     * Create a {@link SelectedKeyProcessor selected key processor} object
     * based on the given parameters.
     *
     * @param selector the {@link Selector selector}
     * @param disableOptimisation disable the selected key set optimisation
     * @return a {@link SelectedKeyProcessor selected key processor}
     */
    static SelectedKeyProcessor createKeyProcessor(Selector selector, boolean disableOptimisation) {
        // Handling falls back to handleKeys both when the optimisation is disabled and when
        // createOptimisedSet returns null.
        if (disableOptimisation) {
            LOG.trace("Selector set optimisation disabled");
        } else {
            ImmediatelyDispatchSelectedKey set = createOptimisedSet(selector);
            if (set != null) {
                // The keys were already handled inside the selector's calls to add, so this
                // processor ignores its argument and only resets the counter.
                return selectorArg -> set.zeroSize();
            }
        }

        return SelectedKeyProcessorFactory::handleKeys;
    }

    private static void handleKeys(Selector selector) throws ClosedSelectorException {
        final Set<SelectionKey> keys = selector.selectedKeys();
        for (final SelectionKey selectedKey : keys) {
            notifyKeySelected(selectedKey);
        }
        // The set is cleared once, after the loop, so it is not changed while being iterated.
        // Without this, handled keys would stay selected and be handled again after the next
        // select.
        keys.clear();
    }

    private static boolean isSet(int mask, int flag) {
        return (mask & flag) != 0;
    }

    private static void notifyKeySelected(SelectionKey selectedKey) {
        if (selectedKey.isValid()) {
            try {
                // Only readiness that is still wanted is acted on; for example, a key ready for
                // READ|WRITE whose interest is only READ goes to onReadable alone.
                final int ops = selectedKey.readyOps() & selectedKey.interestOps();
                // Accept is handled on its own, since such keys carry a NIOConnector; other keys
                // carry a KeyAttachment and may fire both read and write in one pass.
                if (isSet(ops, SelectionKey.OP_ACCEPT)) {
                    onAcceptable(selectedKey);
                } else {
                    final KeyAttachment attachment = (KeyAttachment) selectedKey.attachment();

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

    private static void onAcceptable(SelectionKey key) {
        final NIOConnector connector = (NIOConnector) key.attachment();

        try {
            final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

            final SocketChannel socketChannel = serverSocketChannel.accept();
            // A non-blocking server channel returns null when no connection is pending, so there
            // is nothing to set up.
            if (socketChannel == null) {
                return;
            }

            connector.channelSetup(socketChannel);

        } catch (ClosedChannelException | NotYetBoundException cce) {
            // A closed or unbound server channel is logged as a warning together with the
            // exception.
            LOG.warn("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, cce, cce);
        } catch (IOException e) {
            // Other I/O failures log only the message at error level; the full stack trace goes to
            // debug.
            if (LOG.isErrorEnabled()) {
                LOG.error("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, e.getMessage());
            }
            LOG.debug("Connector '{}:' - Unable to accept connection", connector, e);
        }
    }

    private static void onReadable(SelectionKey key, KeyAttachment attachment) {
        // remove the read interest until data has been read. interestOps(int) expects a new set
        // (where each bit means a particular interest, not the action of removing a single interest)
        key.interestOps(key.interestOps() & (~SelectionKey.OP_READ));
        attachment.getReadTask().schedule();
    }

    private static void onWritable(SelectionKey key, KeyAttachment attachment) {
        LOG.trace("Notifying key is ready: {}", key);
        // turn off the write interest flag until it is turned
        // back on again when a further send is requested
        key.interestOps(key.interestOps() & (~SelectionKey.OP_WRITE));
        attachment.getWriteCallback().notifyReady();
    }

    private static ImmediatelyDispatchSelectedKey createOptimisedSet(Selector selector) {
        /*
         * Replaces the selector's selected key sets with a set that dispatches
         * each key immediately as it is added.
         */
        try {
            // The system class loader is fetched in a privileged block, and the class is looked up
            // without being initialised.
            ClassLoader systemClassLoader = AccessController.doPrivileged(
                (PrivilegedAction<ClassLoader>) ClassLoader::getSystemClassLoader);
            Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl", false, systemClassLoader);

            // Both the internal set and its public view are replaced with the same instance, so
            // every key the selector adds goes through this set.
            Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
            Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");

            long selectedKeysFieldOffset = UnsafeAccess.UNSAFE.objectFieldOffset(selectedKeysField);
            long publicSelectedKeysFieldOffset = UnsafeAccess.UNSAFE.objectFieldOffset(publicSelectedKeysField);

            // The swap is applied only when both offsets differ from -1; otherwise a warning is
            // logged and null is returned.
            if (selectedKeysFieldOffset != -1 && publicSelectedKeysFieldOffset != -1) {
                ImmediatelyDispatchSelectedKey keySet = new ImmediatelyDispatchSelectedKey();
                UnsafeAccess.UNSAFE.putObject(selector, selectedKeysFieldOffset, keySet);
                UnsafeAccess.UNSAFE.putObject(selector, publicSelectedKeysFieldOffset, keySet);

                LOG.trace("Applied selector set optimisation to {}", selector);

                return keySet;
            } else {
                LOG.warn("IO_NIO_SELECTOR_SET_OPTIMISATION_FAILED", selector);
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            // Reflection or security failures leave the selector unchanged and return null, so the
            // caller uses handleKeys.
            LOG.warn("IO_NIO_SELECTOR_SET_OPTIMISATION_FAILED", selector, e);
        }

        return null;
    }

    /**
     * The count is a plain int with no synchronisation, so add and zeroSize are expected on the
     * thread that calls select.
     */
    @NotThreadSafe
    private static final class ImmediatelyDispatchSelectedKey extends AbstractSet<SelectionKey> {

        private int size = 0;

        @Override
        public boolean add(SelectionKey key) {
            // Keys are handled here and never stored; each add counts, even a repeat of the same
            // key.
            notifyKeySelected(key);
            size++;
            return true;
        }

        void zeroSize() {
            size = 0;
        }

        @Override
        public int size() {
            // For example, three adds give 3, and zeroSize brings it back to 0.
            return size;
        }

        @Override
        public boolean remove(Object o) {
            // No key is ever held, so remove and contains always return false.
            return false;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            // The set cannot be iterated, which is why createKeyProcessor never pairs it with
            // handleKeys.
            throw new UnsupportedOperationException();
        }
    }
}
