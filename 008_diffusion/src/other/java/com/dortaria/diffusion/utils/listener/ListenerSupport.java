package com.dortaria.diffusion.utils.listener;

/**
 * Maintain a list of listeners and control delivery of events.
 *
 */
public interface ListenerSupport<T> {

    /**
     * Add a listener.
     *
     * @param listener to add
     */
    void add(T listener);

    /**
     * Remove a listener.
     *
     * @param listener to remove
     */
    void remove(T listener);

    /**
     * Remove all listeners from the instance.
     */
    void clear();

    /**
     * Inform all listeners about an event.
     *
     * @param i to apply with listeners as parameter
     */
    void apply(Informer<? super T> i);

    /**
     * Inform all listeners about an event with an argument.
     *
     * @param i to apply with listeners as parameter
     * @param value to provide to the informer
     */
    <A> void apply(OneParameterInformer<? super T, A> i, A value);

    /**
     * Inform all listeners about an event with two arguments.
     *
     * @param i to apply with listeners as parameter
     * @param a to provide to the informer
     * @param b to provide to the informer
     */
    <A, B> void apply(TwoParameterInformer<? super T, A, B> i, A a, B b);

    /**
     * Inform all listeners about an event with three arguments.
     *
     * @param i to apply with listeners as parameter
     * @param a to provide to the informer
     * @param b to provide to the informer
     * @param c to provide to the informer
     */
    <A, B, C> void apply(ThreeParameterInformer<? super T, A, B, C> i, A a, B b, C c);

    /**
     * Base functional interface for informers.
     *
     */
    @FunctionalInterface
    public interface Informer<K> {

        /**
         * Inform a single receiver about an event.
         *
         * @param receiver to inform about the event
         */
        void inform(K receiver);
    }

    /**
     * Functional interface for informers with a single argument.
     *
     */
    @FunctionalInterface
    public interface OneParameterInformer<K, A> {

        /**
         * Inform a single receiver about an event.
         *
         * @param receiver to inform about the event
         * @param value to pass to the informer
         */
        void inform(K receiver, A value);
    }

    /**
     * Functional interface for informers with two arguments.
     *
     */
    @FunctionalInterface
    public interface TwoParameterInformer<K, A, B> {

        /**
         * Inform a single receiver about an event.
         *
         * @param receiver to inform about the event
         * @param a to pass to the informer
         * @param b to pass to the informer
         */
        void inform(K receiver, A a, B b);
    }

    /**
     * Functional interface for informers with three arguments.
     *
     */
    @FunctionalInterface
    public interface ThreeParameterInformer<K, A, B, C> {

        /**
         * Inform a single receiver about an event.
         *
         * @param receiver to inform about the event
         * @param a to pass to the informer
         * @param b to pass to the informer
         * @param c to pass to the informer
         */
        void inform(K receiver, A a, B b, C c);
    }
}
