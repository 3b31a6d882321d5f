package com.dortaria.diffusion.utils.listener;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread safe {@link ListenerSupport}, using a {@link java.util.concurrent.CopyOnWriteArrayList CopyOnWriteArrayList} as the listener list.
 *
 * @param <T> Listener type.
 *
 */
public final class COWListListenerSupport<T> extends AbstractListenerSupport<T> {

	/**
	 * Duplicates are allowed, so one listener added twice is informed twice.
	 */
	private final List<T> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @see com.dortaria.diffusion.utils.listener.ListenerSupport#add(java.lang.Object)
	 */
	@Override
	public void add(final T listener) {
		listeners.add(listener);
	}

	/**
	 * @see com.dortaria.diffusion.utils.listener.ListenerSupport#remove(java.lang.Object)
	 */
	@Override
	public void remove(final T listener) {
		// Repeats until every occurrence of the listener is gone, including duplicates.
		while (listeners.remove(listener)) {
			// do nothing
		}
	}

	/**
	 * @see com.dortaria.diffusion.utils.listener.AbstractListenerSupport#cloneListenerList()
	 */
	@Override
	protected Collection<T> cloneListenerList() {
		// No copy is needed, since a CopyOnWriteArrayList iterator works on a snapshot that later
		// writes do not change.
		return listeners;
	}

	/**
	 * @see com.dortaria.diffusion.utils.listener.ListenerSupport#clear()
	 */
	@Override
	public void clear() {
		listeners.clear();
	}
}
