package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.InputStream;

/**
 * Strategy object to bridge the old style command to the "new" TopicListener interface.
 *
 * @param <S> the type of the sessions.
 */
public interface ServiceAdapter<S> extends TopicListener {
    /**
     * A recipient which is able to receive a message.
     */
    interface Recipient {
        /**
         * A Recipient which is able to send a message.
         * @param msg the message to send.
         */
        void send(TopicMessage msg);
    }

    /**
     * Listener notified when a incoming command is received.
     */
    interface Listener {

        /**
         * Called when a message for the listening topics is received.
         * @param source the source of the message.
         * @param header the command header (or null) if the message did not contain one.
         * @param input the input stream containing the content.
         */
        void onMessage(MessageSource source, CommandHeader header, InputStream input);
    }

    /**
     * Callback invoked to serialise the actual message.
     */
    interface MessageFactory {
        /**
         * create a simple message.
         * @return a topic message.
         */
        TopicMessage create();
    }

    /**
     * send a topic message via the given context
     * @param recipient the router or sender of the topic message. Recipient is assumed to be already scoped in the correct way.
     * @param header the header to send.
     * @param serialiser the serialier to use to send the payload of the message.
     * @param message the message itself to send.
     */
    <C> void sendTopicMessage(Recipient recipient, CommandHeader header, Serialiser<? super C> serialiser, C message);


    /**
     * send a command error.
     * @param recipient the router or sender of the topic message. Recipient is assumed to be already scoped in the correct way.
     * @param header the header to send.
     * @param error the error to send as message payload.
     */
    void sendError(Recipient recipient, CommandHeader header, CommandError error);

    /**
     * register a service with the given adapter.
     * @param definition the service definition.
     * @param service the service to register.
     * @return true if the service was accepted.
     */
     <C, R> boolean addService(ServiceDefinition<C, R> definition, CommandService<C, R, S> service);
}
