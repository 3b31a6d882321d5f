package com.dortaria.diffusion.comms.http;

/**
 * Used to record what this http connection ultimately was used for.
 */
public interface HTTPConnectionContext {

    /**
     * Set the context for this connection.
     * 
     * @param context
     */
    void set(HandlerContext context);
    
    /**
     * A {@link HandlerContext} value.
     */
    enum HandlerContext {
        /**
         * A Diffusion poll request
         */
        POLL_REQUEST {

            public String formatString() {
                return "Diffusion request client: %s polling: true sequenced: false";
            }

        },
        /**
         * A sequenced comet poll request.  
         */
        SEQUENCED_REQUEST {

            public String formatString() {
                return "Diffusion request client: %s polling: false sequenced: true";
            }

        },
        /**
         * A request to establish a diffusion connection using some transport.
         */
        CONNECTION_REQUEST {

            public String formatString() {
                return "Diffusion client connection request";
            }

        },
        /**
         * A request to disconnect a particular transport session.
         */
        CLOSE_REQUEST {

            public String formatString() {
                return "Diffusion close request client: %s";
            }

        },
        /**
         * A request to a virtual host.
         */
        VIRTUAL_HOST_REQUEST {

            public String formatString() {
                return "virtual host request";
            }

        },
        /**
         * A HTTP service request.
         */
        HTTP_SERVICE_REQUEST {

            public String formatString() {
                return "http service request";
            }

        },
        /**
         * The connection was upgraded to a websocket connection.
         */
        WS_CONNECTION {
            public String formatString() {
                return "ws connection";
            }
        },
        /**
         * The connection is a duplex connection between two Diffusion servers
         */
        DUPLEX_CONNECTION {

            public String formatString() {
                return "duplex connection";
            }

        },
        /**
         * An unknown request. Connection is closed immediately.
         */
        UNKNOWN_REQUEST {

            public String formatString() {
                return "unknown request";
            }

        },
        /**
         * A partial request. Connection is closed immediately.
         */
        PARTIAL_REQUEST {

            public String formatString() {
                return "partial request - more expected";
            }

        },
        /**
         * No request.
         */
        NO_REQUEST {

            @Override
            public String formatString() {
                return "no request";
            }

        };

        /**
         * Get the format string to use in logs.
         * 
         * @return the format string.
         */
        public abstract String formatString();
    }
}
