package com.dortaria.diffusion.utils.listener;

import com.dortaria.diffusion.utils.listener.ListenerSupport.HandlingInformer;
import com.dortaria.diffusion.utils.listener.ListenerSupport.Informer;
import com.dortaria.diffusion.utils.listener.ListenerSupport.ParameterInformer;

/**
 * Utility class to wrap informers with exception handling.
 * Intended to be wrapped around informers which should prevent notification problems with one listener skip
 * the other registered listeners.
 *
 */
public final class ExceptionHandlingInformers {
    private ExceptionHandlingInformers() {
    }

    /**
     *
     * @param delegate the inner informer which should be protected against exceptions.
     * @param exceptionHandler controls how exceptions should be handled.
     * @param <K> the informer type.
     * @return a delegating informer.
     */
    public static <K> Informer<K> handleExceptions(final Informer<K> delegate, final ExceptionHandler exceptionHandler) {
        // Only RuntimeException is caught. Errors and exceptions thrown by the handler itself
        // still propagate and stop the remaining listeners.
        return new Informer<K>() {
            @Override
            public void inform(final K listener) {
                try {
                    delegate.inform(listener);
                } catch (final RuntimeException e) {
                    // Once the handler returns, apply moves on to the next listener.
                    exceptionHandler.handle(e);
                }
            }
        };
    }


    /**
     *
     * @param delegate the inner informer which should be protected against exceptions.
     * @param exceptionHandler controls how exceptions should be handled.
     * @param <K> the informer type.
     * @param <A> the parameter type.
     * @return a delegating informer.
     */
    public static <K, A> ParameterInformer<K, A> handleExceptions(final ParameterInformer<K, A> delegate, final ExceptionHandler exceptionHandler) {
        return new ParameterInformer<K, A>() {
            @Override
            public void inform(final K listener, final A parameter) {
                try {
                    delegate.inform(listener, parameter);
                } catch (final RuntimeException e) {
                    exceptionHandler.handle(e);
                }
            }
        };
    }

    /**
     *
     * @param delegate the inner informer which should be protected against exceptions.
     * @param exceptionHandler controls how exceptions should be handled.
     * @param <K> the informer type.
     * @return a delegating informer.
     */
    public static <K> HandlingInformer<K> handleExceptions(final HandlingInformer<K> delegate, final ExceptionHandler exceptionHandler) {
        return new HandlingInformer<K>() {
            @Override
            public boolean inform(final K listener) {
                try {
                    return delegate.inform(listener);
                } catch (final RuntimeException e) {
                    exceptionHandler.handle(e);
                    // A listener that throws counts as not having handled the event, so apply goes
                    // on to the next listener.
                    return false;
                }
            }
        };
    }

}
