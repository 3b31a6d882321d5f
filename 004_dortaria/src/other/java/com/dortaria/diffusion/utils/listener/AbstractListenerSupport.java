package com.dortaria.diffusion.utils.listener;

import java.util.Collection;

/**
 * A skeleton implementation of {@link ListenerSupport} that uses {@link #cloneListenerList()} to obtain a thread safe list that can be
 * iterated over.
 *
 * @param <T> Listener type.
 */
public abstract class AbstractListenerSupport<T> implements ListenerSupport<T> {

	/**
	 * Obtain a thread safe clone of the current list of listeners.
	 *
	 * @return a thread safe clone of the current list of listeners.
	 */
	protected abstract Collection<T> cloneListenerList();

	/**
	 * Apply the {@code informer} to all registered listeners on the current thread.
	 *
	 * @param informer
	 */
	@Override
	public final void apply(final Informer<? super T> informer) {
		// Iterates the collection returned by cloneListenerList, so the pass is not affected by
		// listeners added or removed during it. An exception from the informer ends the pass for
		// the remaining listeners.
		final Collection<T> list = cloneListenerList();
		for (T listener : list) {
			informer.inform(listener);
		}
	}

	/**
	 * Apply the {@code informer} to all registered listeners on the current thread.
	 *
	 * @param <A> parameter type
	 * @param informer the code to run on each listener
	 * @param parameter parameter
	 */
	@Override
	public final <A> void apply(final ParameterInformer<? super T, A> informer, final A parameter) {
		// Same snapshot and exception rules as the single-argument apply.
		for (T listener : cloneListenerList()) {
			informer.inform(listener, parameter);
		}
	}
}
