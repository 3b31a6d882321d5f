package com.dortaria.diffusion.utils.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ListenerSupport which copies the list on every modification.
 * @param <T> listener type
 * @see CopyOnApplyListenerSupport
 */
public final class COWListListenerSupport<T> extends AbstractListenerSupport<T>{
    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    @Override
    public void add(final T listener) {
        listeners.add(listener);
    }

    @Override
    public void remove(final T listener) {
        // remove(Object) drops one occurrence per call, so looping removes a listener that was
        // added several times.
        while (listeners.remove(listener)) {
            // do nothing, remove until it doesn't happen.
        }
    }

    /**
     * The CopyOnWriteArrayList iterator works on a snapshot, so changes made during apply do not
     * affect the current pass.
     */
    @Override
    protected Iterable<T> cloneListenerList() {
        // with copy on write iterabling is sufficient
        return listeners;
    }

    @Override
    public void clear() {
        listeners.clear();
    }
}
