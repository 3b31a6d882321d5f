package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Abstract base for implementations that provides pre-defined instances of
 * common results and wraps {@link ByteBufferDeserialiser#read(ByteBuffer)}
 * such that {@link BufferUnderflowException}s are automatically
 * caught.
 *
 * @param <T> The type of object the subclass can deserialise
 */
public abstract class AbstractByteBufferDeserialiser<T> implements ByteBufferDeserialiser<T> {

    /**
     * These results hold no value, so one instance can serve every T through an unchecked cast.
     */
    private static final DeserialisedImpl<Object> DISCARDED =
        new DeserialisedImpl<>(null, Deserialised.Result.DISCARDED);
    private static final DeserialisedImpl<Object> INSUFFICIENT_DATA =
        new DeserialisedImpl<>(null, Deserialised.Result.INSUFFICIENT_DATA);
    private static final DeserialisedImpl<Object> UNRECOGNISED =
        new DeserialisedImpl<>(null, Deserialised.Result.UNRECOGNISED);

    @Override
    public final Deserialised<T> read(ByteBuffer source) throws DeserialisationException {
        // Any underflow inside doRead becomes INSUFFICIENT_DATA. The position is not restored
        // here, so it stays wherever the failed read stopped.
        try {
            return doRead(source);
        }
        catch (BufferUnderflowException e) {
            return insufficientData();
        }
    }

    /**
     * Implementation of the deserialisation logic.
     * <p>
     * Attempt to read the {@link Deserialised} object from the
     * source {@link ByteBuffer}. The buffer should be left in
     * a position that is after the read if data was <b>successfully</b> read,
     * or unchanged if {@link Deserialised} was successfully parsed but
     * should be discarded (see {@link Deserialised.Result#DISCARDED}).
     * The source {@link ByteBuffer} will have been right-flipped
     * on entry to this implementation, and should be left as-is. If there
     * is an error detected in the data that means further processing
     * of this source or link cannot continue, it is expected that an
     * {@link DeserialisationException} will be thrown.
     * </p>
     *
     * @param source A {@link ByteBuffer} containing the source data
     * @return The {@link Deserialised} value
     * @throws BufferUnderflowException if when attempting to read, there are
     * insufficient bytes available
     * @throws DeserialisationException if there is an error in the serialised form
     * that indicates further processing should cease
     */
    protected abstract Deserialised<T> doRead(ByteBuffer source) throws BufferUnderflowException,
        DeserialisationException;

    /**
     * Creates a {@link Deserialised} object that indicates a successful
     * deserialisation with a read object.
     *
     * @param value The successfully deserialised value
     * @return A {@link Deserialised} object
     */
    protected final Deserialised<T> success(T value) {
        // A new instance on each call, since it carries the value; a null value is accepted and
        // reported as SUCCESS.
        return new DeserialisedImpl<>(value, Deserialised.Result.SUCCESS);
    }


    /**
     * Creates a {@link Deserialised} object that indicates that the
     * data was read, but discarded. Note that it is valid to return
     * this value without actually reading anything from the input buffer.
     * @return A {@link Deserialised} object
     */
    @SuppressWarnings("unchecked")
    protected final Deserialised<T> discarded() {
        // The unchecked cast holds because the shared value is null and getValue throws for every
        // result other than SUCCESS.
        return (Deserialised<T>) DISCARDED;
    }

    /**
     * Creates a {@link Deserialised} object that indicates that there
     * is insufficient data in the source to continue.
     *
     * @return A {@link Deserialised} object
     */
    @SuppressWarnings("unchecked")
    protected final Deserialised<T> insufficientData() {
        return (Deserialised<T>) INSUFFICIENT_DATA;
    }

    /**
     * Creates a {@link Deserialised} object that indicates that the
     * object type was unrecognised <b>and</b> that no data was read.
     *
     * @return A {@link Deserialised} object
     */
    @SuppressWarnings("unchecked")
    protected final Deserialised<T> unrecognised() {
        return (Deserialised<T>) UNRECOGNISED;
    }

    /**
     * Reads a string written as its UTF-8 byte length (an int) followed by
     * those bytes.
     *
     * @param source the buffer to read from
     * @return the string
     * @throws BufferUnderflowException if the buffer holds too few bytes
     */
    public static String readString(ByteBuffer source) throws BufferUnderflowException {
        final int length = source.getInt();
        if (length < 0 || length > source.remaining()) {
            throw new BufferUnderflowException();
        }
        final byte[] bytes = new byte[length];
        source.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A reusable implementation of {@link Deserialised}.
     *
     * @param <T> The type of the deserialised result
     */
    @Immutable
    /* package */ static final class DeserialisedImpl<T> implements Deserialised<T> {

        /**
         * Null for every result except one created by success.
         */
        private final T v;
        private final Result type;

        /* package */ DeserialisedImpl(T v, Result type) {
            this.v = v;
            this.type = type;
        }

        @Override
        public Result getResult() {
            return type;
        }

        @Override
        public T getValue() throws DeserialisationException {
            // Every non-success result throws, with the result name as the message; for example,
            // insufficient data gives "INSUFFICIENT_DATA". Check getResult first to avoid the
            // exception.
            if (type != Result.SUCCESS) {
                throw new DeserialisationException(type.name());
            }
            return v;
        }
    }
}
