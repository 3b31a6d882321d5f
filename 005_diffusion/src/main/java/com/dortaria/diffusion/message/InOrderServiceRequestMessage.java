package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

/**
 * Represents a message which will be sent over a control channel. Messages of this kind have a
 * priority between low/default and high messages, and must be sent in order.
 *
 */
public final class InOrderServiceRequestMessage extends ServiceMessage.ServiceRequestMessage {

    /**
     * Constructor for a service message intended for a specific control service.
     *
     * @param serviceId the control service identifier
     * @param cid the control group correlation id
     * @param serialiser the serialiser implementation
     * @param command the command to send
     */
    public <C> InOrderServiceRequestMessage(
        int serviceId,
        long cid,
        WriteSerialiser<? super C> serialiser,
        C command) {
        // Serialisation is identical to the high and low priority request messages, so only this
        // subclass's type tells the queue these must keep strict order.
        super(serialise(serviceId, cid, serialiser, command));
    }
}
