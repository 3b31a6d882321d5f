package com.dortaria.diffusion.client.internal.routing;

import net.jcip.annotations.Immutable;

/**
 * The base class of topic message and update contexts.
 *
 */
@Immutable
public abstract class DeliveryContextImpl {

    private final boolean isAckRequired;
    private final String theAckId;

    /**
     * Constructor
     *
     * @param ackRequired whether to send delivery acknowledgement back to the server
     * @param ackId the delivery acknowledgement ID
     */
    public DeliveryContextImpl(final boolean ackRequired, final String ackId) {
        this.isAckRequired = ackRequired;
        this.theAckId = ackId;
    }

    /**
     * Package-private, so only code in this package reads the ack fields.
     */
    final boolean isAckRequired() {
        return isAckRequired;
    }

    final String getAckId() {
        return theAckId;
    }

    /**
     * Final, so every context prints the same way: the subclass components first, then the ack
     * flag only when set, then the ack id only when non-null.
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        supplyToString(sb);

        if (isAckRequired) {
            sb.append(", Ack=true");
        }

        if (theAckId != null) {
            sb.append(", AckId=").append(theAckId);
        }

        return sb.toString();
    }

    /**
     * Role method to append components to the {@code toString} output.
     *
     * @param sb to which components should be appended
     */
    protected abstract void supplyToString(StringBuilder sb);
}
