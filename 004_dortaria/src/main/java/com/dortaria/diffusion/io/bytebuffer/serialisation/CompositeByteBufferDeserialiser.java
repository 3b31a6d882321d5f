package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link ByteBufferDeserialiser} that
 * tries a non-empty list of alternative {@link ByteBufferDeserialiser}s
 * until one returns a result that isn't
 * {@link ByteBufferDeserialiser.Deserialised.Result#UNRECOGNISED}.
 *
 * @param <T> The type of object that can be deserialised
 */
@Immutable
public final class CompositeByteBufferDeserialiser<T> implements ByteBufferDeserialiser<T> {

    /**
     * Returned when every delegate reports UNRECOGNISED, and also when there are no delegates at
     * all.
     */
    private final Deserialised<T> unrecognised =
        new AbstractByteBufferDeserialiser.DeserialisedImpl<>(null, Deserialised.Result.UNRECOGNISED);
    private final ByteBufferDeserialiser<T>[] delegates;

    /**
     * Creates a {@link CompositeByteBufferDeserialiser}.
     *
     * @param delegates The 1 or more delegate {@link ByteBufferDeserialiser}s.
     *
     * @param <T> The type of object the delegates can deserialise
     */
    @SafeVarargs
    public static <T> ByteBufferDeserialiser<T> of(ByteBufferDeserialiser<T>... delegates) {
        // The varargs array is stored as is, not copied. Its order sets which delegate takes
        // precedence.
        return new CompositeByteBufferDeserialiser<>(delegates);
    }

    /**
     * Constructor.
     *
     * @param delegates The 1 or more {@link ByteBufferDeserialiser}s.
     */
    private CompositeByteBufferDeserialiser(ByteBufferDeserialiser<T>[] delegates) {
        this.delegates = delegates;
    }

    @Override
    public Deserialised<T> read(ByteBuffer source) throws DeserialisationException {
        // Every delegate starts reading from this same position.
        final int start = source.position();
        for (ByteBufferDeserialiser<T> deserialiser : delegates) {
            Deserialised<T> deserialised = deserialiser.read(source);
            // The first result other than UNRECOGNISED wins, including INSUFFICIENT_DATA, so later
            // delegates are not tried. The position is then left as that delegate set it.
            if (deserialised.getResult() != Deserialised.Result.UNRECOGNISED) {
                return deserialised;
            }
            // Reset the position and try the next delegate
            source.position(start);
        }

        return unrecognised;
    }

}
