package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

/**
 * Single-method contract for sending a service message, tagged with an int type, on behalf of a
 * sender.
 */
public interface OutboundServiceContext {

    /**
     * Send a service message.
     *
     * @param sender  the sender of the message
     * @param type    the type
     * @param message the service message
     */
    void sendServiceMessage(final Sender sender, final int type, final ServiceMessage message);
}
