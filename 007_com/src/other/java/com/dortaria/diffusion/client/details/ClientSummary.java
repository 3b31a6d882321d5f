package com.dortaria.diffusion.client.details;

/**
 * Gives abstract information about the client, such as client type, available
 * transport protocols and client options.
 * @deprecated
 */
@Deprecated
public interface ClientSummary {

    /**
     * Specifies which transport was used to establish a session.
     *
     * @return the transport type
     * @see TransportType
     */
    TransportType getTransportType();

    /**
     * The type of client. This does not provide version information. See
     * {@link ClientType} for more information.
     *
     * @return the client type
     * @see ClientType
     */
    ClientType getClientType();

    /**
     * The principal used to login.
     * Null if no principal has been used to login.
     *
     * @return the principal
     */
    String getPrincipal();

    /**
     * An enumeration type the gives the client type.
     */
    enum ClientType {

        /**
         * An HTML/JavaScript web browser client in which a web application
         * runs.
         */
        JAVASCRIPT_BROWSER,

        /**
         * A native/Dalvik-bytecode Android application.
         */
        ANDROID,

        /**
         * A native iOS application.
         */
        IOS,

        /**
         * A native application using the cross platform Java SE (including SE
         * Embedded) runtime environment.
         */
        JAVA,

        /**
         * A native application written using C Sharp.
         */
        DOTNET,

        /**
         * A native application written using C or Cpp.
         */
        C,

        /**
         * Unknown or any other type of client.
         */
        OTHER
    }

    /**
     * An enumeration type that gives the transport type.
     */
    enum TransportType {

        /**
         * Web sockets.
         */
        WEBSOCKET,

        /**
         * HTTP long polling.
         */
        HTTP_LONG_POLL,

        /**
         * Other types.
         */
        OTHER
    }
}
