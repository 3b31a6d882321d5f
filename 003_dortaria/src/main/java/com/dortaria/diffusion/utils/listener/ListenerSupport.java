package com.dortaria.diffusion.utils.listener;

/**
 * Interface for a helper class to manage fanning out notifications to a group of listeners.
 * @param <T> the type of the listener objects.
 */
public interface ListenerSupport<T> {
    /**
     * Adds a listener to the list.
     * @param listener the listener to add.
     */
    void add(T listener);
    /**
     * Remove a given listener from the list
     * @param listener the listener to remove.
     */
    void remove(T listener);

    /**
     * Clear the listener list.
     */
    void clear();


    /**
     * Applies an informer to each listener
     * @param informer the informer to notify listeners with.
     */
    void apply(Informer<? super T> informer);

    /**
     * Applies an informer to each listener with an additional argument.
     * @param informer the informer to notify listeners with.
     * @param arg the parameter to propagate.
     */
    <A> void apply(ParameterInformer<? super T, A> informer, A arg);

    /**
     * Applies an informer to each listener with two additional arguments.
     * @param informer the informer to notify listeners with.
     * @param a the first parameter to propagate.
     * @param b the second parameter to propagate.
     */
    default <A, B> void apply(TwoParameterInformer<? super T, A, B> informer, A a, B b) {
        apply((Informer<T>) listener -> informer.inform(listener, a, b));
    }

    /**
     * Applies an informer to each listener with three additional arguments.
     * @param informer the informer to notify listeners with.
     * @param a the first parameter to propagate.
     * @param b the second parameter to propagate.
     * @param c the third parameter to propagate.
     */
    default <A, B, C> void apply(ThreeParameterInformer<? super T, A, B, C> informer, A a, B b, C c) {
        apply((Informer<T>) listener -> informer.inform(listener, a, b, c));
    }

    /**
     * Helper interface to inform a listener of an event with two additional parameters.
     * @param <K> the listener type.
     * @param <A> the first parameter type.
     * @param <B> the second parameter type.
     */
    public interface TwoParameterInformer<K, A, B> {
        /**
         * inform a listener.
         * @param listener the listener to inform.
         * @param a the first additional parameter.
         * @param b the second additional parameter.
         */
        void inform(K listener, A a, B b);
    }

    /**
     * Helper interface to inform a listener of an event with three additional parameters.
     * @param <K> the listener type.
     * @param <A> the first parameter type.
     * @param <B> the second parameter type.
     * @param <C> the third parameter type.
     */
    public interface ThreeParameterInformer<K, A, B, C> {
        /**
         * inform a listener.
         * @param listener the listener to inform.
         * @param a the first additional parameter.
         * @param b the second additional parameter.
         * @param c the third additional parameter.
         */
        void inform(K listener, A a, B b, C c);
    }


    /**
     * Applies informer to each listener until first true
     * @param informer the informer to notify listeners with.
     * @return true as soon as first informer returned true.
     */
    boolean apply(HandlingInformer<? super T> informer);

    /**
     * helper interface to inform listeners of an event.
     * @param <K> type the listener type
     */
    public interface Informer<K> {
        /**
         * inform a listener.
         * @param listener the listener to inform.
         */
        void inform(K listener);
    }

    /**
     * Helper interface to inform a listener of an event with an additional parameter.
     * @param <K> the listener type.
     * @param <A> the parameter type.
     */
    public interface ParameterInformer<K, A> {
        /**
         * inform a listener.
         * @param listener the listener to inform.
         * @param arg the additional parameter to inform the listener about.
         */
        void inform(K listener, A arg);
    }

    /**
     * A listener informer which allows to "consume" the event.
     *
     * @param <K> the listener type.
     */
    public interface HandlingInformer<K> {
        /**
         * inform a listener.
         * @param listener the listener to inform.
         * @return true to consume / handle the event. i.e. to stop further listener invocation.
         */
        boolean inform(K listener);
    }
}
