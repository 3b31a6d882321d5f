package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.client.session.SessionAttributes.Transport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told of the progress of a cascade of connection handshakes over the
 * transports of a session.
 */
public interface ConnectionHandshakeEventListener {

    /**
     * A listener that ignores the events.
     */
    ConnectionHandshakeEventListener NOOP = new ConnectionHandshakeEventListener() {

        @Override
        public void onConnectionAttempt(Transport transport) {
            // Ignored
        }

        @Override
        public void onConnection() {
            // Ignored
        }

        @Override
        public void onFatalConnectionException() {
            // Ignored
        }

        @Override
        public void onTransportsExhausted() {
            // Ignored
        }
    };

    /**
     * A listener that logs the events.
     */
    ConnectionHandshakeEventListener LOGGING = new ConnectionHandshakeEventListener() {

        private final Logger log = LoggerFactory.getLogger(ConnectionHandshakeEventListener.class);

        @Override
        public void onConnectionAttempt(Transport transport) {
            log.debug("Attempting connection using transport {}", transport);
        }

        @Override
        public void onConnection() {
            log.debug("Connection established");
        }

        @Override
        public void onFatalConnectionException() {
            log.debug("Connection failed, no further transports will be tried");
        }

        @Override
        public void onTransportsExhausted() {
            log.debug("Connection failed on every transport");
        }
    };

    /**
     * A handshake is about to be attempted.
     *
     * @param transport the transport of the attempt
     */
    void onConnectionAttempt(Transport transport);

    /**
     * A handshake succeeded.
     */
    void onConnection();

    /**
     * A handshake failed in a way that no other transport can mend.
     */
    void onFatalConnectionException();

    /**
     * Every transport has been tried and none succeeded.
     */
    void onTransportsExhausted();
}
