package com.dortaria.diffusion.clients;

/**
 * An object which has internal client listeners registered with it.
 *
 */
public interface ClientListeners {

    /**
     * Register a listener to receive client events.
     *
     * @param listener the listener to add
     */
    void addClientListener(InternalClientListener listener);

    /**
     * De-register a listener.
     *
     * @param listener the listener to remove
     */
    void removeClientListener(InternalClientListener listener);

    /**
     * Listener interface for receiving internal client events. These are a
     * separate set of events to those provided to the
     * {@link com.dortaria.diffusion.api.publisher.ClientManagement.ClientListener} used by the management
     * API because they need a richer interface for accessing data on the
     * client.
     *
     */
    interface InternalClientListener {

        /**
         * Called when the specified client has reconnected.
         *
         * @param client the client which has reconnected
         */
        void onReconnection(InternalClient client);

        /**
         * Called when the specified client has started closing.
         *
         * @param client the client which is closing
         */
        void onClosing(InternalClient client);
    }

    /**
     * Default skeleton implementation of an internal client listener.
     *
     */
    public abstract static class SkeletonInternalClientListener implements InternalClientListener {

        /**
         * Empty so that a subclass can override just the events it needs; a reconnection is
         * ignored unless overridden.
         */
        @Override
        public void onReconnection(InternalClient client) {
            // do nothing
        }

        /**
         * A client starting to close is ignored unless a subclass overrides this method.
         */
        @Override
        public void onClosing(InternalClient client) {
            // do nothing
        }
    }
}
