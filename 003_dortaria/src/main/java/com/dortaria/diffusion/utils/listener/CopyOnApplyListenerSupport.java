package com.dortaria.diffusion.utils.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ListenerSupport implementation which copies the listener list on every access point.
 * @param <T> the type of the listener objects.
 */
public final class CopyOnApplyListenerSupport<T> extends AbstractListenerSupport<T>{
    /**
     * Guarded by its own monitor. Every access synchronises on it.
     */
    private final List<T> listeners = new ArrayList<T>();

    @Override
    public void add(final T listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void remove(final T listener) {
        synchronized (listeners) {
            while (listeners.remove(listener)) {
                // do nothing, remove until it doesn't happen.
            }
        }
    }

    @Override
    protected Iterable<T> cloneListenerList() {
        synchronized (listeners) {
            // The copy is taken under the lock and iterated after the lock is released. Listeners
            // can therefore add or remove during apply without a ConcurrentModificationException
            // and without holding this lock.
            return Collections.unmodifiableList(new ArrayList<T>(listeners));
        }
    }

    @Override
    public void clear() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
