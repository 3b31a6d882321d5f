package com.dortaria.diffusion.client.types;

/**
 * Options describing how an update to a target topic path is to be sent to the server.
 *
 */
public interface UpdateOptions extends DeliveryOptions {

    /**
     * Returns the type of update to perform.
     * <p>
     * Value updates sent to topics may either be a full-value update, or a delta-update.
     *
     * @return the type of update to perform
     */
    UpdateType getUpdateType();

    /**
     * A builder for {@link UpdateOptions} instances.
     *
     * @see UpdateOptions
     */
    public interface Builder extends DeliveryOptions.Builder<UpdateOptions, UpdateOptions.Builder> {

        /**
         * Set the {@link UpdateType}.
         *
         * @param updateType the update type to use
         * @return this instance to allow chaining
         * @throws IllegalArgumentException if {@code updateType} is invalid
         */
        Builder updateType(UpdateType updateType) throws IllegalArgumentException;

        /**
         * A factory for managing the creation of {@link Builder builder}
         * objects.
         *
         */
        public interface Factory {

            /**
             * Creates a new builder instance.
             *
             * @return a new builder instance.
             */
            Builder updateOptionsBuilder();

        }

    }

}
