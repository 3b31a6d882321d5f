/*
 * Holds a single UpdateType as immutable options. Instances come either from the nested Builder,
 * which starts at DELTA and rejects null, or from the constructor that stores its argument as
 * given. Equality, hashing and the text form all derive from that one type.
 */
package com.dortaria.diffusion.sources.update.types;

import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;

import net.jcip.annotations.Immutable;

/**
 * Default options used when registering update sources.
 */
@Immutable
public final class UpdateOptionsImpl implements UpdateOptions {

    /**
     * The only state, so two instances with the same update type are interchangeable.
     */
    private final UpdateType theUpdateType;

    /**
     * {@link UpdateOptionsImpl.Builder}
     */
    public static final class Builder implements UpdateOptions.Builder {

        private UpdateType theUpdateType;

        /**
         * Creates a builder with default options.
         */
        public Builder() {
            // Default applied when build() is called without updateType, giving DELTA options.
            theUpdateType = UpdateType.DELTA;
        }

        /**
         * {@inheritDoc}
         * @throws IllegalArgumentException if updateType is null
         */
        @Override
        public UpdateOptions.Builder updateType(UpdateType updateType) throws IllegalArgumentException {
            // Rejecting null here means builder-made instances always hold a type that equals and
            // hashCode can dereference.
            if (updateType == null) {
                throw new IllegalArgumentException("Null update type");
            }
            theUpdateType = updateType;
            // Returning the builder lets calls be chained before build().
            return this;
        }

        /**
         * @return the UpdateType that will be returned by
         * the built UpdateOptions
         */
        UpdateType getUpdateType() {
            return theUpdateType;
        }

        @Override
        public UpdateOptions build() {
            // The type is copied into a final field, so later updateType calls on this builder
            // leave built instances unchanged.
            return new UpdateOptionsImpl(this);
        }
    }

    /**
     * @param builder {@link UpdateOptionsImpl.Builder}
     */
    public UpdateOptionsImpl(UpdateOptionsImpl.Builder builder) {
        theUpdateType = builder.getUpdateType();
    }

    /**
     * @param updateType {@link UpdateType}
     */
    public UpdateOptionsImpl(UpdateType updateType) {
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
        // Exact class match, not instanceof, so another UpdateOptions implementation with the same
        // type is never equal.
        if (null != o && getClass().equals(o.getClass())) {
            UpdateOptionsImpl other = (UpdateOptionsImpl) o;
            return theUpdateType.equals(other.theUpdateType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return theUpdateType.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(16);
        sb.append("UpdateType=").append(theUpdateType);
        return sb.toString();
    }
}
