/*
 * Delivers topic messages over a V4 server connection for the service adapter, turning the
 * connection's checked APIException into an unchecked IllegalStateException that keeps the
 * original as its cause.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

/**
 * Recipient that sends messages over a V4 server connection.
 *
 */
public class V4ServerConnectionRecipient implements ServiceAdapter.Recipient {

        private final ServerConnection conn;

        public V4ServerConnectionRecipient(ServerConnection conn) {
            this.conn = conn;
        }

        @Override
        public void send(TopicMessage message) {
            try {
                conn.send(message);
            } catch (APIException e) {
                throw new IllegalStateException(
                        "Unable to Send to server",
                        e);
            }
        }

        @Override
        public String toString() {
            // Identifies the recipient by the connection's client ID rather than by object
            // identity.
            return conn.getClientID();
        }

    }
