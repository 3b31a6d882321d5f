package com.dortaria.diffusion.utils.listener;

/**
 * Interface describing how listener registration and informing works.
 *
 * @param <T> Listener type.
 */
public interface ListenerSupport<T> {


	/**
	 * A method to inform each of the listeners in turn.
	 *
	 * @param <K> type of listener
	 */
	public interface Informer<K> {

		/**
		 * Call the interesting method on the listener.
		 *
		 * @param listener
		 */
		public void inform(K listener);
	}

	/**
	 * A method to inform each of the listeners in turn.
	 *
	 * @param <K> type of listener
	 * @param <A> type of parameter
	 */
	public interface ParameterInformer<K, A> {

		/**
		 * Call the interesting method on the listener.
		 *
		 * @param listener
		 * @param parameter A parameter for use by {@code informer}.
		 */
		public void inform(K listener, A parameter);
	}

	/**
	 * Add a listener to be called when informs occur.
	 *
	 * @param listener
	 */
	public void add(T listener);

	/**
	 * Remove a listener.
	 *
	 * @param listener
	 */
	public void remove(T listener);

	/**
	 * Remove all listeners.
	 */
	public void clear();

	/**
	 * Apply the {@code informer} to all registered listeners on the current thread.
	 *
	 * @param informer
	 */
	public void apply(Informer<? super T> informer);

	/**
	 * Apply the {@code informer} to all registered listeners on the current thread.
	 *
	 * @param <A> parameter type
	 * @param informer the code to run on each listener
	 * @param parameter parameter
	 */
	public <A> void apply(ParameterInformer<? super T, A> informer, A parameter);
}
