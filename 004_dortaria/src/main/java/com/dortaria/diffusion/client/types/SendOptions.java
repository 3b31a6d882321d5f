package com.dortaria.diffusion.client.types;

import com.dortaria.diffusion.client.content.Headers;

/**
 * Description of how a message should be sent to the server or other destination.
 * <p>
 * The options may specify a {@link Priority priority} and {@link Headers headers} for the message.
 *
 */
public interface SendOptions extends DeliveryOptions {

    /**
     * Message delivery priorities.
     *
     */
    public enum Priority implements ByteEncodedEnum {

        /**
         * Normal priority.
         */
        NORMAL(0),

        /**
         * High priority.
         */
        HIGH(1),

        /**
         * Low priority.
         */
        LOW(2);

        /**
         * The code is stored explicitly and does not follow the ranking. NORMAL is 0, HIGH is 1
         * and LOW is 2, so comparing codes does not order priorities from low to high.
         */
        private final byte theCode;

        /**
         * The int argument is narrowed with a cast. Values above 127 wrap to negatives, and values
         * above 255 lose their high bits, so 256 would collide with NORMAL's 0.
         */
        private Priority(int code) {
            theCode = (byte) code;
        }

        /**
         * Codes must stay unique so that each byte maps back to exactly one priority.
         */
        @Override
        public byte getCode() {
            return theCode;
        }

    }

    /**
     * @return the priority of the message.
     */
    Priority getPriority();

    /**
     * @return the headers to be added to the message.
     */
    Headers getHeaders();

    /**
     * A builder for {@link SendOptions} instances.
     *
     * @see SendOptions
     */
    public interface Builder extends DeliveryOptions.Builder<SendOptions, SendOptions.Builder> {

        /**
         * Set the {@link Priority}.
         *
         * @param priority
         *            the priority to set.
         * @return this instance to allow chaining
         * @throws IllegalArgumentException
         *             when {@code priority} is invalid
         */
        Builder priority(Priority priority) throws IllegalArgumentException;

        /**
         * Set the {@link Headers}.
         *
         * @param headers
         *            the headers to set.
         * @return this instance to allow chaining
         * @throws IllegalArgumentException
         *             when {@code headers} is invalid
         */
        Builder headers(Headers headers) throws IllegalArgumentException;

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
            Builder sendOptionsBuilder();

        }

    }

}
