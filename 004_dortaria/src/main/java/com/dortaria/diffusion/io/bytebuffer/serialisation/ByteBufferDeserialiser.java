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
}
