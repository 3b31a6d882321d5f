package com.dortaria.diffusion.client.types;

/**
 * Options describing how a message for delivery is to be sent to the server.
 *
 */
public interface DeliveryOptions {

    /**
     * A builder for {@link DeliveryOptions}.
     */
    public interface Builder<T, B> {

        /**
         * Builds the options.
         *
         * @return the new options instance.
         */
        T build();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj);

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode();

}
