package com.dortaria.diffusion.clients;

/**
 * This interface is used to manage the listeners of clients.
 *
 */
public interface ClientListeners {

    /**
     * <p>
     * Adds a client listener.
     *
     * @param listener
     *            Listener to add.
     */
    void addClientListener(InternalClientListener listener);

    /**
     * <p>
     * Removes a client listener.
     *
     * @param listener
     *            Listener to remove.
     */
    void removeClientListener(InternalClientListener listener);

    /**
     * Provides hooks for callbacks.
     *
     * This interface contains the hooks that send callbacks as each client
     * transitions through its lifecycle. Any implementation of this interface
     * must not rely on the event thread that invokes it.
     */
    interface InternalClientListener {

        /**
         * Client is reconnecting to a different connection.
         *
         * @param client
         *            Client that is reconnecting.
         */
        void onReconnection(InternalClient client);

        /**
         * Client is about to be closed.
         *
         * @param client
         *            Client to be closed.
         */
        void onClosing(InternalClient client);

        /**
         * Post client being closed.
         *
         * @param client
         *            The client that was closed.
         */
        void onClosed(InternalClient client);
    }

    /**
     * Does nothing implementation of the InternalClientListener interface.
     *
     */
    abstract class SkeletonInternalClientListener implements InternalClientListener {

        /**
         * Every hook does nothing, so a subclass overrides only the events it needs. As the
         * interface says, overrides must not rely on the thread that invokes them.
         */
        @Override
        public void onReconnection(InternalClient client) {
        }

        /**
         * By the interface's description, this comes before onClosed for the same client.
         */
        @Override
        public void onClosing(InternalClient client) {
        }

        @Override
        public void onClosed(InternalClient client) {
        }
    }

}
