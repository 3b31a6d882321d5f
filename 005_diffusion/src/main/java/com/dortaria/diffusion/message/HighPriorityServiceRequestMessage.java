package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

/**
 * Represents a message which will be sent over a control channel. Messages of this kind have a
 * priority over other queued messages.
 *
 */
public final class HighPriorityServiceRequestMessage extends ServiceMessage.ServiceRequestMessage {

    /**
     * Constructor for a service message intended for a specific control service.
     *
     * @param serviceId the control service identifier
     * @param cid the control group correlation id
     * @param serialiser the serialiser implementation
     * @param command the command to send
     */
    public <C> HighPriorityServiceRequestMessage(
        int serviceId,
        long cid,
        WriteSerialiser<? super C> serialiser,
        C command) {
        // The body is serialised exactly as for the low-priority and in-order request messages, so
        // this subclass's type is the only thing that marks the message as high priority.
        super(serialise(serviceId, cid, serialiser, command));
    }
}
