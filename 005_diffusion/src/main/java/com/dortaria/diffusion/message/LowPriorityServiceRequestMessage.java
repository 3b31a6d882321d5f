package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

/**
 * Represents a message which will be sent over a control channel. Messages of this kind have a
 * lower priority than other queued messages.
 *
 */
public final class LowPriorityServiceRequestMessage extends ServiceMessage.ServiceRequestMessage {

    /**
     * Constructor for a service message intended for a specific control service.
     *
     * @param serviceId the control service identifier
     * @param cid the control group correlation id
     * @param serialiser the serialiser implementation
     * @param command the command to send
     */
    public <C> LowPriorityServiceRequestMessage(
        int serviceId,
        long cid,
        WriteSerialiser<? super C> serialiser,
        C command) {
        // The bytes are serialised exactly as for the other request message kinds, so the priority
        // is carried only by this subclass's type, not the body.
        super(serialise(serviceId, cid, serialiser, command));
    }
}
