/*
 * Holds one immutable update type, which is either set through the nested builder or passed in
 * directly, and bases equality, hashing and the string form on that value alone. The builder
 * starts at DELTA and rejects null. Calling build hands the builder to the constructor, which
 * copies the builder's current type.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link UpdateOptions}.
 */
@Immutable
public final class UpdateOptionsImpl implements UpdateOptions {
    private final UpdateType theUpdateType;

    /**
     * Constructor.
     *
     * @param builder the builder supplying the update type
     */
    public UpdateOptionsImpl(Builder builder) {
        // Reads the builder's type once, so later updateType calls on the same builder leave
        // options already built unchanged.
        theUpdateType = builder.getUpdateType();
    }

    /**
     * @param updateType the update type
     */
    public UpdateOptionsImpl(UpdateType updateType) {
        // Used by the serialiser to rebuild options from a decoded type without going through a
        // builder.
        theUpdateType = updateType;
    }

    @Override
    public UpdateType getUpdateType() {
        return theUpdateType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so only another UpdateOptionsImpl can be equal.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        final UpdateOptionsImpl other = (UpdateOptionsImpl) o;

        // For example, two options built from fresh builders both hold DELTA and so are equal.
        return theUpdateType.equals(other.theUpdateType);

    }

    @Override
    public int hashCode() {
        return theUpdateType.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(16);

        sb.append("UpdateType=")
          .append(theUpdateType);

        return sb.toString();
    }

    /**
     * {@link UpdateOptionsImpl.Builder} implementation.
     */
    public static final class Builder implements UpdateOptions.Builder {
        private UpdateType theUpdateType;
        /**
         * Constructor.
         */
        public Builder() {
            // DELTA is the type built when updateType is never called.
            theUpdateType = UpdateType.DELTA;
        }

        @Override
        public UpdateOptions.Builder updateType(UpdateType updateType)
            throws IllegalArgumentException {
            // Rejecting null here means options made by this builder always carry a type.
            if (updateType == null) {
                throw new IllegalArgumentException("Null update type");
            }
            theUpdateType = updateType;
            return this;
        }

        /**
         * Returns the update type
         * @return The update type
         */
        UpdateType getUpdateType() {
            return theUpdateType;
        }

        @Override
        public UpdateOptions build() {
            return new UpdateOptionsImpl(this);
        }
    }
}
