package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

/**
 * To deserialise an object from a ByteBuffer.
 *
 * @param <T> The type of object that can be deserialised
 */
public interface ByteBufferDeserialiser<T> {

    /**
     * Deserialise from the {@link ByteBuffer source}.
     *
     * @param source   The {@link ByteBuffer} to be read from
     *
     * @return The deserialisation result
     *
     * @throws DeserialisationException Indicates that the source data has
     * exposed an unrecoverable situation that indicates that further
     * progress cannot be made (e.g. encryption errors).
     */
    Deserialised<T> read(ByteBuffer source) throws DeserialisationException;


    /**
     * The result of deserialising a ByteBuffer.
     *
     * @param <T> The type of object that can be deserialised
     */
    public static interface Deserialised<T> {

        /**
         * The result of a deserialisation.
         */
        enum Result {
            /**
             * Deserialised successfully.
             */
            SUCCESS,
            /**
             * The object was deserialised successfully but was discarded.
             */
            DISCARDED,
            /**
             * Insufficient data to complete the deserialisation.
             */
            INSUFFICIENT_DATA,
            /**
             * Could not handle the provided data.
             */
            UNRECOGNISED
        }

        /**
         * Retrieves the deserialisation result status.
         *
         * @return The {@link Result}.
         */
        Result getResult();

        /**
         * Retrieves the deserialised object.
         *
         * @return The {@link Object} that was deserialised, if there was one.
         * @throws DeserialisationException Thrown if there was no object
         * deserialised.
         */
        T getValue() throws DeserialisationException;

    }

    /**
     * The outcome of a deserialisation that returns a plain result object: either the
     * deserialised value itself, or one of the constants other than {@link #SUCCESS}.
     */
    enum DeserialisationResult {
        /**
         * Deserialised successfully; the result object is the value.
         */
        SUCCESS,
        /**
         * The object was deserialised successfully but was discarded.
         */
        DISCARDED,
        /**
         * Insufficient data to complete the deserialisation.
         */
        INSUFFICIENT_DATA,
        /**
         * Could not handle the provided data.
         */
        UNRECOGNISED;

        /**
         * Decodes a result object.
         *
         * @param result a value or one of these constants
         * @return the constant, or {@link #SUCCESS} for a value
         */
        public static DeserialisationResult decode(Object result) {
            return result instanceof DeserialisationResult ? (DeserialisationResult) result : SUCCESS;
        }

        /**
         * Retrieves the value from a result object that {@link #decode(Object)} reports as
         * {@link #SUCCESS}.
         *
         * @param result the result object
         * @return the deserialised value
         */
        public static Object deserialisedValue(Object result) {
            return result;
        }
    }
}
