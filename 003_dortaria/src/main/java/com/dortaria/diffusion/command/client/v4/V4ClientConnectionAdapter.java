package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

/**
 * Small amount of mappings between V5 and V4 behaviour.
 */
public class V4ClientConnectionAdapter implements ServiceAdapter.Recipient, ServiceAdapter.MessageFactory {

        /**
         * One connection serves both roles: sending messages as a recipient and creating them as a
         * factory.
         */
        private final V4ClientConnection connection;

        public V4ClientConnectionAdapter(V4ClientConnection connection) {
            this.connection = connection;
        }

        @Override
        public void send(TopicMessage message) {
            connection.send(message);
        }

        /* Command messages are created for the V4 topic name "@". */
        @Override
        public TopicMessage create() {
            return connection.createDeltaMessage("@");
        }

        @Override
        public String toString() {
            // Delegates so that logs identify the underlying connection.
            return connection.toString();
        }


    }
