package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

/**
 * Handles the service messages received from a session.
 *
 * @param <E> the type of the session
 */
public interface ServiceMessageHandler<E> {

    /**
     * Handle a service message: a request is dispatched to its service, and a
     * response or error completes the request it answers.
     *
     * @param session the session that sent the message
     * @param sender sends any reply to the session
     * @param serviceMessage the message
     * @throws ParseMessageException if the message cannot be parsed
     */
    void handleServiceMessage(E session, Sender sender, ServiceMessage serviceMessage)
        throws ParseMessageException;
}
