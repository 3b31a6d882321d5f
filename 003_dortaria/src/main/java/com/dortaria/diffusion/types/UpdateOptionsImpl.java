package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link UpdateOptions}.
 *
 */
@Immutable
public final class UpdateOptionsImpl
    extends DeliveryOptionsImpl
    implements UpdateOptions {

    /**
     * Immutable structure that is the result of the {@link Builder}.
     */
    private final UpdateType theUpdateType;

    /**
     * Constructor for builders.
     *
     * @param builder from which the classes fields will be taken.
     */
    public UpdateOptionsImpl(Builder builder) {
        super(builder);

        // Never null when built, because the builder rejects null and defaults to DELTA.
        theUpdateType = builder.getUpdateType();
    }

    /**
     * Constructor for deserialisers.
     *
     * @param ackTimeout of the acknowledgement expected for the message.
     * @param updateType for the message.
     */
    public UpdateOptionsImpl(
        long ackTimeout,
        UpdateType updateType) {

        // No null check is made here. equals and hashCode call methods on theUpdateType and would
        // throw NullPointerException if it is null.
        super(ackTimeout);

        theUpdateType = updateType;
    }

    @Override
    public UpdateType getUpdateType() {
        return theUpdateType;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals guarantees the exact same class, so the cast below cannot fail.
        if (!super.equals(obj)) {
            return false;
        } else {
            final UpdateOptionsImpl other = (UpdateOptionsImpl) obj;
            return
                theUpdateType.equals(other.theUpdateType);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Uses the same field as equals, added on top of the ack timeout hash.
        result = prime * result + theUpdateType.hashCode();

        return result;
    }

    @Override
    protected void appendToString(StringBuilder sb) {
        sb.append(", UpdateType=").append(theUpdateType);
    }

    /**
     * Builder for {@link UpdateOptionsImpl}.
     *
     */
    public static final class Builder
        extends DeliveryOptionsImpl.Builder<
            UpdateOptions,
            UpdateOptions.Builder>
        implements UpdateOptions.Builder {

        /**
         * Fields that will be updated by this builder.
         */
        private UpdateType theUpdateType = UpdateType.DELTA;

        @Override
        public UpdateOptions.Builder updateType(UpdateType updateType)
            throws IllegalArgumentException {
            // Rejecting null keeps the builder holding either the DELTA default or an explicit
            // non-null value.
            if (updateType == null) {
                throw new IllegalArgumentException("Null update type");
            }

            theUpdateType = updateType;

            return this;
        }

        /**
         * @return the update type that will be sent with this message.
         */
        UpdateType getUpdateType() {
            return theUpdateType;
        }

        @Override
        UpdateOptions.Builder thisBuilder() {
            return this;
        }

        @Override
        public UpdateOptions build() {
            return new UpdateOptionsImpl(this);
        }

        /**
         * Sets the acknowledgement timeout.
         * @param timeout the acknowledgement timeout.  Must be >= 0
         * @param context not used.
         * @throws IllegalArgumentException if the timeout is < 0.
         * @return this builder to be returned to the caller.
         */
        UpdateOptions.Builder setAckRequired(long timeout, Object context)
            throws IllegalArgumentException {
            // The context argument is never read. A negative timeout's IllegalArgumentException
            // from super propagates unchanged.
            try {
                super.setAckRequired(timeout);
            } catch (IllegalArgumentException e) {
                throw e;
            }

            // This is the same object that thisBuilder() returns.
            return this;
        }
    }
}
