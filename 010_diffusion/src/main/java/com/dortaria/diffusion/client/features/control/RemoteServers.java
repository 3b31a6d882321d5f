package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that manages the remote servers a server connects to or accepts.
 */
public interface RemoteServers extends Feature {

    /**
     * Create a remote server on the server of this session.
     *
     * @param remoteServer the definition, built by a builder from
     *        {@code Diffusion.newRemoteServerBuilder}
     * @return completes with the remote server created; fails with
     *         {@link com.dortaria.diffusion.client.features.ErrorReportsException} if the definition
     *         is invalid, and fails if a remote server of the same name exists
     */
    CompletableFuture<RemoteServer> createRemoteServer(RemoteServer remoteServer);

    /**
     * @return completes with the remote servers of the server
     */
    CompletableFuture<List<RemoteServer>> listRemoteServers();

    /**
     * Check the connection to a remote server.
     *
     * @param name the name of the remote server
     * @return completes with the state of the connection
     */
    CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String name);

    /**
     * Remove a remote server; an unknown name is no error.
     *
     * @param name the name of the remote server
     * @return completes when the remote server is removed
     */
    CompletableFuture<?> removeRemoteServer(String name);

    /**
     * The definition of a remote server.
     */
    interface RemoteServer {

        /**
         * @return the type of the remote server
         */
        Type getType();

        /**
         * @return the name of the remote server
         */
        String getName();

        /**
         * The types of remote server.
         */
        enum Type {
            /** A secondary server that connects to the primary server. */
            SECONDARY_INITIATOR,
            /** A primary server that connects to secondary servers. */
            PRIMARY_INITIATOR,
            /** A secondary server that accepts a connection from the primary server. */
            SECONDARY_ACCEPTOR
        }

        /**
         * Options of the connection to a remote server.
         */
        enum ConnectionOption {
            /** Time to wait for a lost connection to be recovered, in milliseconds. */
            RECONNECTION_TIMEOUT,
            /** Time to wait before trying again to connect, in milliseconds. */
            RETRY_DELAY,
            /** Number of messages kept to recover a lost connection. */
            RECOVERY_BUFFER_SIZE,
            /** Size of the input buffer, in bytes. */
            INPUT_BUFFER_SIZE,
            /** Size of the output buffer, in bytes. */
            OUTPUT_BUFFER_SIZE,
            /** Most messages queued for the connection. */
            MAXIMUM_QUEUE_SIZE,
            /** Time to wait for a connection, in milliseconds. */
            CONNECTION_TIMEOUT,
            /** Time to wait for a write, in milliseconds. */
            WRITE_TIMEOUT
        }

        /**
         * A builder of remote server definitions.
         */
        interface Builder {
        }

        /**
         * A builder of remote server definitions of one type.
         *
         * @param <B> the builder type
         */
        interface RemoteServerBuilder<B extends RemoteServerBuilder<B>> {
        }
    }

    /**
     * A secondary remote server: it shares the topics of the primary server.
     */
    interface SecondaryServer extends RemoteServer {

        /**
         * @return the principal used to connect, empty for anonymous
         */
        String getPrincipal();

        /**
         * @return the options of the connection
         */
        Map<RemoteServer.ConnectionOption, String> getConnectionOptions();

        /**
         * @return the filter of sessions notified of missing topics, or null
         */
        String getMissingTopicNotificationFilter();
    }

    /**
     * A secondary server that connects to a primary server.
     */
    interface SecondaryInitiator extends SecondaryServer {

        /**
         * @return the URL of the primary server
         */
        String getUrl();

        /**
         * Builder of secondary initiator definitions.
         */
        interface SecondaryInitiatorBuilder extends RemoteServerBuilder<SecondaryInitiatorBuilder> {

            /**
             * @param principal the principal used to connect, empty for anonymous
             * @return this builder
             */
            SecondaryInitiatorBuilder principal(String principal);

            /**
             * @param credentials the credentials used to connect
             * @return this builder
             */
            SecondaryInitiatorBuilder credentials(Credentials credentials);

            /**
             * @param connectionOptions the options of the connection
             * @return this builder
             */
            SecondaryInitiatorBuilder connectionOptions(Map<RemoteServer.ConnectionOption, String> connectionOptions);

            /**
             * @param filter the filter of sessions notified of missing topics, or null
             * @return this builder
             * @throws IllegalArgumentException if the filter is not a valid topic selector
             */
            SecondaryInitiatorBuilder missingTopicNotificationFilter(String filter);

            /**
             * @param name the name of the remote server
             * @param url the URL of the primary server
             * @return the definition
             */
            SecondaryInitiator build(String name, String url);
        }
    }

    /**
     * A secondary server that accepts a connection from a primary server.
     */
    interface SecondaryAcceptor extends SecondaryServer {

        /**
         * @return the host name of the primary server
         */
        String getPrimaryHostName();

        /**
         * Builder of secondary acceptor definitions.
         */
        interface SecondaryAcceptorBuilder extends RemoteServerBuilder<SecondaryAcceptorBuilder> {

            /**
             * @param principal the principal used to connect, empty for anonymous
             * @return this builder
             */
            SecondaryAcceptorBuilder principal(String principal);

            /**
             * @param credentials the credentials used to connect
             * @return this builder
             */
            SecondaryAcceptorBuilder credentials(Credentials credentials);

            /**
             * @param connectionOptions the options of the connection
             * @return this builder
             */
            SecondaryAcceptorBuilder connectionOptions(Map<RemoteServer.ConnectionOption, String> connectionOptions);

            /**
             * @param filter the filter of sessions notified of missing topics, or null
             * @return this builder
             * @throws IllegalArgumentException if the filter is not a valid topic selector
             */
            SecondaryAcceptorBuilder missingTopicNotificationFilter(String filter);

            /**
             * @param name the name of the remote server
             * @param primaryHostName the host name of the primary server
             * @return the definition
             */
            SecondaryAcceptor build(String name, String primaryHostName);
        }
    }

    /**
     * A primary server that connects to secondary servers.
     */
    interface PrimaryInitiator extends RemoteServer {

        /**
         * @return the URLs of the secondary servers
         */
        List<String> getUrls();

        /**
         * @return the name of the connector of the connections
         */
        String getConnector();

        /**
         * @return the time to wait before trying again to connect, in milliseconds
         */
        int getRetryDelay();

        /**
         * Builder of primary initiator definitions.
         */
        interface PrimaryInitiatorBuilder extends RemoteServerBuilder<PrimaryInitiatorBuilder> {

            /**
             * @param retryDelay the time to wait before trying again to connect, in milliseconds
             * @return this builder
             */
            PrimaryInitiatorBuilder retryDelay(int retryDelay);

            /**
             * @param name the name of the remote server
             * @param urls the URLs of the secondary servers
             * @param connector the name of the connector of the connections
             * @return the definition
             */
            PrimaryInitiator build(String name, List<String> urls, String connector);
        }
    }

    /**
     * The result of checking the connection to a remote server.
     */
    interface CheckRemoteServerResult {

        /**
         * @return the state of the connection
         */
        ConnectionState getConnectionState();

        /**
         * @return why the connection failed, or an empty string
         */
        String getFailureMessage();

        /**
         * The states of the connection to a remote server.
         */
        enum ConnectionState {
            /** Not in use. */
            INACTIVE,
            /** Connected. */
            CONNECTED,
            /** Trying to connect again. */
            RETRYING,
            /** The connection failed. */
            FAILED,
            /** No remote server of the name exists. */
            MISSING
        }
    }

    /**
     * A remote server of the same name already exists.
     */
    class RemoteServerExistsException extends SessionException {

        private static final long serialVersionUID = -7718393622931485064L;

        /**
         * Constructor.
         *
         * @param message the exception details
         */
        public RemoteServerExistsException(String message) {
            super(message);
        }
    }
}
