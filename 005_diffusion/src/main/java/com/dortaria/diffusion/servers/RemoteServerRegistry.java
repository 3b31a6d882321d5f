package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;

/**
 * Interface for managing registration of {@link RemoteServerListener}s and
 * {@link TopicRemovalStateQueryHandler}s.
 *
 */
public interface RemoteServerRegistry {

    /**
     * Register a listener for a named remote server.
     *
     * @param remoteServerName the name of the remote server for which connect notifications are required
     * @param listener the {@link RemoteServerListener}
     * @return a {@link RemoteServerListenerRegistration} which allows the registration to be removed.
     */
    RemoteServerListenerRegistration registerListener(String remoteServerName, RemoteServerListener listener);

    /**
     * Register a {@link TopicRemovalStateQueryHandler} for a named remote server.
     *
     * @param remoteServerName the name of the remote server where queries must be proxied
     * @param queryHandler the {@link TopicRemovalStateQueryHandler}
     * @return a {@link TopicRemovalStateQueryHandlerRegistration} which allows the registration to be removed.
     */
    TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
        String remoteServerName,
        TopicRemovalStateQueryHandler queryHandler);

    /**
     * Registration for a {@link RemoteServerListener}.
     */
    interface RemoteServerListenerRegistration {

        /**
         * Get the remote server name.
         *
         * @return the remote server name for which the remote server listener is registered.
         */
        String getServerName();

        /**
         * Get the {@link RemoteServerListener}.
         *
         * @return the registered {@link RemoteServerListener}
         */
        RemoteServerListener getListener();

        /**
         * Method for unregistering the listener.
         */
        void unregister();
    }

    /**
     * Registration for a {@link TopicRemovalStateQueryHandler}.
     */
    interface TopicRemovalStateQueryHandlerRegistration {
        /**
         * Get the remote server name.
         *
         * @return the remote server name for which the topic removal state query handler is registered.
         */
        String getServerName();

        /**
         * Get the {@link TopicRemovalStateQueryHandler}.
         *
         * @return the registered {@link TopicRemovalStateQueryHandler}
         */
        TopicRemovalStateQueryHandler getQueryHandler();

        /**
         * Method for unregistering the query handler.
         */
        void unregister();
    }
}
