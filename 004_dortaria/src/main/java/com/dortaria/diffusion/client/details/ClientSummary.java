package com.dortaria.diffusion.client.details;

/**
 * Provides summary details about a client.
 */
public interface ClientSummary {

    /**
     * An Enum of all possible transport types.
     */
    enum TransportType {

        /** Websocket transport. */
        WEBSOCKET,

        /** HTTP long polling transport. */
        HTTP_LONG_POLL,

        /** Iframe long polling transport. */
        IFRAME_LONG_POLL,

        /** Iframe streaming transport. */
        IFRAME_STREAMING,

        /** DPT transport. */
        DPT,

        /** HTTPC transport. */
        HTTPC,

        /** HTTPC duplex transport. */
        HTTPC_DUPLEX,

        /** Other transport type. */
        OTHER,
    }

    /**
     * An Enum of all possible client types.
     */
    enum ClientType {

        /** A JavaScript client running in a browser. */
        JAVASCRIPT_BROWSER,

        /** A JavaScript client using Flash. */
        JAVASCRIPT_FLASH,

        /** A JavaScript client using Silverlight. */
        JAVASCRIPT_SILVERLIGHT,

        /** An Android client. */
        ANDROID,

        /** An iOS client. */
        IOS,

        /** A J2ME client. */
        J2ME,

        /** A Flash client. */
        FLASH,

        /** A Silverlight client. */
        SILVERLIGHT,

        /** A Java client. */
        JAVA,

        /** A DotNet client. */
        DOTNET,

        /** A C client. */
        C,

        /** An internal client */
        INTERNAL,

        /** Another client type. */
        OTHER,
    }

    /**
     * Get the client's principal i.e. the username used to connect this session.
     *
     * @return The principal.
     */
    String getPrincipal();

    /**
     * Get the client's transport type.
     *
     * @return The <code>TransportType</code>.
     */
    TransportType getTransportType();

    /**
     * Get the client's type.
     *
     * @return The <code>ClientType</code>.
     */
    ClientType getClientType();
}
