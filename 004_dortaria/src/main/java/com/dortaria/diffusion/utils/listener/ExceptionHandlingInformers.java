package com.dortaria.diffusion.utils.listener;

import com.dortaria.diffusion.utils.listener.ListenerSupport.Informer;
import com.dortaria.diffusion.utils.listener.ListenerSupport.ParameterInformer;

/**
 * Convenience methods for creating informers that perform exception handling.
 *
 */
public final class ExceptionHandlingInformers {
	/**
	 * Static factory methods only, so no instances.
	 */
	private ExceptionHandlingInformers() {
	}

	/**
	 * Convert an informer to one that passes runtime exceptions to {@code exceptionHandler}.
	 *
	 * @param <K> type of listener
	 * @param delegate informer to wrap
	 * @param exceptionHandler
	 * @return an informer that passes runtime exceptions to {@code exceptionHandler}.
	 */
	public static <K> Informer<K> handleExceptions(final Informer<K> delegate, final ExceptionHandler exceptionHandler) {
		// Only RuntimeException is caught. After it is handed to exceptionHandler, apply goes on
		// to the next listener. Errors and exceptions thrown by the handler still propagate.
		return new Informer<K>() {

			/**
			 * @see com.dortaria.diffusion.utils.listener.ListenerSupport.Informer#inform(java.lang.Object)
			 */
			@Override
			public void inform(final K listener) {
				try {
					delegate.inform(listener);
				} catch (RuntimeException e) {
					exceptionHandler.handle(e);
				}
			}
		};
	}

	/**
	 * Convert an informer to one that passes runtime exceptions to {@code exceptionHandler}.
	 *
	 * @param <K> type of listener
	 * @param <A> type of parameter
	 * @param delegate informer to wrap
	 * @param exceptionHandler
	 * @return an informer that passes runtime exceptions to {@code exceptionHandler}.
	 */
	public static <K, A> ParameterInformer<K, A> handleExceptions(final ParameterInformer<K, A> delegate, final ExceptionHandler exceptionHandler) {
		// Same catching rules as the single-argument form.
		return new ParameterInformer<K, A>() {

			/**
			 * @see com.dortaria.diffusion.utils.listener.ListenerSupport.ParameterInformer#inform(java.lang.Object, java.lang.Object)
			 */
			@Override
			public void inform(final K listener, final A parameter) {
				try {
					delegate.inform(listener, parameter);
				} catch (RuntimeException e) {
					exceptionHandler.handle(e);
				}
			}
		};
	}
}
