package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.DeliveryOptions;

import net.jcip.annotations.Immutable;

/**
 * An abstract representation of message delivery options.
 *
 */
@Immutable
public abstract class DeliveryOptionsImpl implements DeliveryOptions {

    /**
     * If greater than zero then an acknowledgement is expected for the
     * message, and this is the maximum time to wait.
     */
    private final long theAckTimeout;

    /**
     * Constructor for concrete subclasses.
     *
     * @param builder from which the classes fields will be taken.
     */
    public DeliveryOptionsImpl(DeliveryOptionsImpl.Builder<?, ?> builder) {
        // The builder has already rejected negative timeouts, so instances built from it hold a
        // value of 0 or more.
        theAckTimeout = builder.getAckTimeout();
    }

    /**
     * Constructor for concrete subclasses.
     *
     * @param ackTimeout of the acknowledgement expected for the message.
     */
    public DeliveryOptionsImpl(long ackTimeout) {
        // No range check is made here. Deserialisers reach this constructor with 0 from
        // readUnchecked.
        theAckTimeout = ackTimeout;
    }

    /**
     * @return true if an acknowledgement is required.
     */
    final boolean isAckRequired() {
        // Zero means no acknowledgement. A negative value, reachable only through the long
        // constructor, also counts as none.
        return theAckTimeout > 0L;
    }

    /**
     * @return the acknowledgement timeout expected for the message.
     */
    final long getAckTimeout() {
        return theAckTimeout;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison means a SendOptionsImpl never equals an UpdateOptionsImpl, even
        // with the same timeout. Subclass equals methods rely on this when they cast without a
        // check.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DeliveryOptionsImpl other =  (DeliveryOptionsImpl) obj;

        return theAckTimeout == other.theAckTimeout;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits together, as Long.hashCode does. For example, a timeout
        // of 1L << 32 folds to 1, giving 31 + 1 = 32.
        result = prime * result + (int) (theAckTimeout ^ (theAckTimeout >>> 32));

        return result;
    }

    @Override
    public final String toString() {
        // Subclasses append after "Ack=<timeout>", so their content should start with ", ".
        final StringBuilder sb = new StringBuilder();

        sb.append("Ack=").append(theAckTimeout);

        appendToString(sb);

        return sb.toString();
    }

    /**
     * Template method that allows subclasses to append their content to
     * a {@code toString()} call.
     *
     * @param sb to which the subclass should add its content.
     */
    protected abstract void appendToString(StringBuilder sb);

    /**
     * Abstract builder for {@link DeliveryOptions}.
     *
     * @param <T> the interface subtype that will be built.
     * @param <B> extension of {@code Builder} returned by the setters.
     */
    abstract static class Builder<T, B>
        implements DeliveryOptions.Builder<T, B> {

        /**
         * If greater than zero then an acknowledgement is expected for the
         * message, and this is the maximum time to wait.
         */
        private long theAckTimeout = 0L;

        /**
         * Constructor only to be used by concrete subtypes.
         */
        protected Builder() {
            // No op
        }

        public final B setAckRequired(long timeout)
            throws IllegalArgumentException {

            // Zero is accepted and means that no acknowledgement is expected.
            if (timeout < 0L) {
                throw new IllegalArgumentException("Invalid ack timeout");
            }

            theAckTimeout = timeout;

            // Returns the subtype through thisBuilder so that chained calls keep the concrete
            // builder type.
            return thisBuilder();
        }

        /**
         * @return the acknowledgement timeout expected for the message.
         */
        final long getAckTimeout() {
            return theAckTimeout;
        }

        /**
         * @return this builder.
         */
        abstract B thisBuilder();
    }
}
