/*
 * Shares the dispatch logic between listener supports: each apply call fetches one iterable from
 * cloneListenerList and informs the listeners in its order.
 */
package com.dortaria.diffusion.utils.listener;

/**
 * Basis for listener implementations sharing common logic.
 * @param <T> the type of the listener objects.
 */
public abstract class AbstractListenerSupport<T> implements ListenerSupport<T>{

    protected abstract Iterable<T> cloneListenerList();

    @Override
    public final void apply(final Informer<? super T> informer) {
        for (final T listener : cloneListenerList()) {
            informer.inform(listener);
        }
    }

    @Override
    public final <A> void apply(final ParameterInformer<? super T, A> informer, final A parameter) {
        for (final T listener : cloneListenerList()) {
            informer.inform(listener, parameter);
        }
    }

    @Override
    public final boolean apply(final HandlingInformer<? super T> informer) {
        for (final T listener : cloneListenerList()) {
            // The first true consumes the event, so the remaining listeners are skipped; an empty
            // list yields false.
            if (informer.inform(listener)) {
                return true;
            }
        }
        return false;
    }
}
