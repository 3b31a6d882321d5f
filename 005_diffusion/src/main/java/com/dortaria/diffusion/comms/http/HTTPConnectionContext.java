/*
 * Declares how an HTTP connection handler is told which kind of request it is currently serving,
 * with an enum of those kinds that each supply text for debug output and statistics. The text of
 * POLL_REQUEST is a format string with one %s slot for a client ID, while the others are plain
 * text.
 */
package com.dortaria.diffusion.comms.http;

/**
 * Marks a class as knowing what context the HTTP connection is operating in.
 * This provides information for debugging and statistics.
 *
 */
public interface HTTPConnectionContext {

    /**
     * Enum of the valid contexts.
     *
     */
    public enum HandlerContext {

        /**
         * Only this constant's text holds a placeholder, so String.format with a client ID gives,
         * for example, "Diffusion request client: abc polling: true sequenced: false".
         */
        POLL_REQUEST {
            @Override
            public String formatString() {
                return "Diffusion request client: %s polling: true sequenced: false";
            }
        },
        SEQUENCED_REQUEST {
            @Override
            public String formatString() {
                return "sequenced request";
            }
        },
        CONNECTION_REQUEST {
            @Override
            public String formatString() {
                return "Diffusion client connection request";
            }
        },
        VIRTUAL_HOST_REQUEST {
            @Override
            public String formatString() {
                return "virtual host request";
            }
        },
        HTTP_SERVICE_REQUEST {
            @Override
            public String formatString() {
                return "http service request";
            }
        },
        WS_CONNECTION {
            @Override
            public String formatString() {
                return "ws connection";
            }
        },
        UNKNOWN_REQUEST {
            @Override
            public String formatString() {
                return "unknown request";
            }
        },
        PARTIAL_REQUEST {
            @Override
            public String formatString() {
                return "partial request - more expected";
            }
        },
        NO_REQUEST {
            @Override
            public String formatString() {
                return "no request";
            }
        };

        /**
         * The other constants have no %s, so formatting them with an extra argument leaves their
         * text unchanged.
         */
        public abstract String formatString();
    }

    /**
     * Set the context to be used in formatting debug information.
     */
    void setContext(HandlerContext context);

}
