package com.dortaria.diffusion.utils.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A thread safe {@link ListenerSupport} that copies the registered listeners as they are required.
 *
 * @param <T> Listener type.
 *
 */
public final class CopyOnApplyListenerSupport<T> extends AbstractListenerSupport<T> {

	/**
	 * A plain ArrayList, so every access synchronises on this list.
	 */
	private final List<T> listeners = new ArrayList<>();

	/**
	 * @see com.dortaria.diffusion.utils.listener.ListenerSupport#add(java.lang.Object)
	 */
	@Override
	public void add(final T listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * @see com.dortaria.diffusion.utils.listener.ListenerSupport#remove(java.lang.Object)
	 */
	@Override
	public void remove(final T listener) {
		synchronized (listeners) {
			// Loops so that every duplicate registration is removed.
			while (listeners.remove(listener)) {
				// do nothing
			}
		}
	}

	/**
	 * @see com.dortaria.diffusion.utils.listener.AbstractListenerSupport#cloneListenerList()
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Collection<T> cloneListenerList() {
		synchronized (listeners) {
			// The copy is taken under the lock, so callers iterate outside it over a stable list.
			// The unmodifiable wrapper stops them changing the copy.
			return Collections.unmodifiableList(new ArrayList<>(listeners));
		}
	}

	/**
	 * @see com.dortaria.diffusion.utils.listener.ListenerSupport#clear()
	 */
	@Override
	public void clear() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
}
