package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ExceptionHandler;
import com.dortaria.diffusion.utils.listener.ExceptionHandlingInformers;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A specification of a global set of selections in terms of topic selectors.
 *
 */
@ThreadSafe
public final class TopicSelections {

    private enum Type {
        SUBSCRIBE,
        UNSUBSCRIBE;
    }

    /**
     * Exceptions passed to this handler are only logged at debug level and go no further.
     */
    private static final ExceptionHandler LOGGING_EXCEPTION_HANDLER = new ExceptionHandler() {
        @Override
        public void handle(Exception e) {
            LOG.debug("Exception while invoking subscription listener", e);
        }
    };

    /**
     * LOG is declared after the handler but is only read when handle runs, after class
     * initialisation, so the declaration order is harmless.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TopicSelections.class);

    /**
     * The map is access-ordered (third argument true). Putting an existing selector again moves it
     * to the end, so its latest subscribe or unsubscribe is also the last one consulted by
     * selects. Iterating does not reorder it.
     */
    @GuardedBy("rwLock")
    private final Map<TopicSelector, Type> selections = new LinkedHashMap<>(4, 0.75f, true);
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final ListenerSupport<SelectionListener> subscriptionListeners = new COWListListenerSupport<>();

    /**
     * Specifies a new inclusion.
     *
     * @param selector The selector to include.
     */
    public void subscribe(final TopicSelector selector) {
        put(selector, Type.SUBSCRIBE);
    }

    /**
     * Specifies a new exclusion.
     *
     * @param selector The selector to exclude.
     */
    public void unsubscribe(final TopicSelector selector) {
        put(selector, Type.UNSUBSCRIBE);
    }

    private void put(final TopicSelector selector, final Type type) {

        // Listeners are informed while the write lock is still held. Notifications therefore
        // follow the same order as the map changes, and a concurrent addListener cannot miss or
        // repeat this change.
        rwLock.writeLock().lock();
        try {
            selections.put(selector, type);
            subscriptionListeners.apply(ExceptionHandlingInformers.handleExceptions(new ListenerSupport.Informer<SelectionListener>() {
                @Override
                public void inform(SelectionListener listener) {
                    listener.onSelection(selector.getExpression(), type == Type.SUBSCRIBE);
                }
            }, LOGGING_EXCEPTION_HANDLER));
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Indicates whether a topic is selected according to the current set
     * of selectors.
     *
     * <p>The selectors are considered in order; the last one that matches the
     * topic decides whether it is selected.
     *
     * @param topicPath The topic to test
     * @return {@code true} if the {@code topicPath} is selected,
     *         {@code false} otherwise
     */
    public boolean selects(String topicPath) {
        // An empty map, or a path no selector matches, gives false. Otherwise the last matching
        // entry wins. If A is subscribed and B unsubscribed and both match, the path is not
        // selected. Subscribing A again moves it after B and selects the path again.
        boolean selected = false;
        rwLock.readLock().lock();
        try {
            for (Map.Entry<TopicSelector, Type> selection : selections.entrySet()) {
                if (selection.getValue() == Type.SUBSCRIBE) {
                    if (selection.getKey().selects(topicPath)) {
                        selected = true;
                    }
                } else {
                    if (selection.getKey().selects(topicPath)) {
                        selected = false;
                    }
                }
            }
        } finally {
            rwLock.readLock().unlock();
        }
        return selected;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(selections.size() * 20);
        rwLock.readLock().lock();
        try {
            for (Map.Entry<TopicSelector, Type> e : selections.entrySet()) {
                if (sb.length() != 0) {
                    sb.append(' ');
                }
                if (e.getValue() == Type.SUBSCRIBE) {
                    // UTF for check mark
                    sb.append('\u2714');
                } else {
                    // UTF for ballot X
                    sb.append('\u2718');
                }
                sb.append(e.getKey().getExpression());
            }
        } finally {
            rwLock.readLock().unlock();
        }
        return sb.toString();
    }

    /**
     * Adds a {@link SelectionListener} which will be invoked on selection changes.
     *
     * <p>The listener will be immediately invoked for all current selectors.
     *
     * @param sl Listener
     */
    public void addListener(SelectionListener sl) {
        // Holding the read lock blocks put during both the replay and the registration. The new
        // listener sees each current selector once and then every later change. If sl throws
        // during the replay, the exception propagates and sl is not registered.
        rwLock.readLock().lock();
        try {
            for (Map.Entry<TopicSelector, Type> e : selections.entrySet()) {
                sl.onSelection(e.getKey().getExpression(), e.getValue() == Type.SUBSCRIBE);
            }
            subscriptionListeners.add(sl);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Removes a selection listener.
     *
     * @param sl Listener
     * @see #addListener(SelectionListener)
     */
    public void removeListener(SelectionListener sl) {
        subscriptionListeners.remove(sl);
    }

    /**
     * Clears all selectors and removes all listeners.
     *
     */
    public void clear() {
        rwLock.writeLock().lock();
        try {
            subscriptionListeners.clear();
            selections.clear();
        } finally {
            rwLock.writeLock().unlock();
        }
    }
}
