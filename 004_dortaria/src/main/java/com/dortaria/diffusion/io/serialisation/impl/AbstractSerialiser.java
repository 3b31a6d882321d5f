package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base {@link Serialiser} implementation.
 *
 */
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSerialiser.class);

    private final Class<T> valueType;

    /**
     * Constructor.
     *
     * @param valueType The object type.
     */
    protected AbstractSerialiser(Class<T> valueType) {
        this.valueType = valueType;
    }

    /**
     * Constructor for a serialiser whose {@link CommandSerialiser} annotation names its value type.
     */
    @SuppressWarnings("unchecked")
    protected AbstractSerialiser() {
        final CommandSerialiser annotation = getClass().getAnnotation(CommandSerialiser.class);
        valueType = (Class<T>) (annotation == null ? Object.class : annotation.valueType());
    }

    @Override
    public final Class<T> getValueType() {
        return valueType;
    }

    @Override
    public final T read(InputStream in) throws IOException {
        try {
            // Runtime failures from subclasses, such as a bad cast or index, are wrapped so
            // callers only need to handle IOException.
            return readUnchecked(in);
        } catch (RuntimeException e) {
            // Logged at trace only; the cause travels with the thrown exception.
            LOG.trace("deserialisation error", e);
            throw new IOException(e);
        }
    }

    /**
     * Read a value without exception checking.
     *
     * @param in InputStream to read from.
     * @return the object
     * @throws IOException if there is a failure
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    /**
     * Write a collection of values.
     *
     * @param out OutputStream to write to.
     * @param tSerialiser {@link Serialiser} for the collection values.
     * @param ts A collection of values
     * @throws IOException if there is a failure
     */
    protected static final <T> void writeCollection(OutputStream out, WriteSerialiser<T> tSerialiser, Collection<? extends T> ts) throws IOException {
        // A 32-bit size prefix comes first, then each element; readList reads this layout back.
        EncodedDataCodec.writeInt32(out, ts.size());
        for (T t : ts) {
            tSerialiser.write(out, t);
        }
    }

    /**
     * Write a map of properties
     *
     * @param out OutputStream to write to.
     * @param properties A map of properties
     * @throws IOException if there is a failure
     */
    public static final void writeStringMap(OutputStream out, Map<String, String> properties) throws IOException {
        // Entries are written as key then value, in the map's own iteration order; readStringMap
        // returns a HashMap, so that order is not kept.
        EncodedDataCodec.writeInt32(out, properties.size());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            EncodedDataCodec.writeString(out, entry.getKey());
            EncodedDataCodec.writeString(out, entry.getValue());
        }
    }

    /**
     * Read a map of string values.
     *
     * @param in InputStream to read from.
     * @return a map containing the string values.
     * @throws IOException if there is a failure
     */
    protected static final Map<String, String> readStringMap(InputStream in) throws IOException {
        // A key repeated on the wire keeps its last value, so the map can hold fewer than n
        // entries.
        final int n = readCount(in);
        final Map<String, String> map = new HashMap<>();
        for (int i = 0; i < n; i++) {
            map.put(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
        }
        return map;
    }

    /**
     * Read a list.
     *
     * @param in InputStream to read from.
     * @param tSerialiser {@link Serialiser} for the objects in the list.
     * @return A list of objects.
     * @throws IOException if there is a failure
     */
    protected static final <T> List<T> readList(InputStream in, ReadSerialiser<? extends T> tSerialiser) throws IOException {
        final int n = readCount(in);
        // Not presized from the count read off the wire, so a large count does not allocate up
        // front.
        final List<T> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            result.add(tSerialiser.read(in));
        }
        return result;
    }

    /**
     * Read a collection, made by a function of the element count.
     */
    protected static final <T, C extends Collection<? super T>> C readCollection(InputStream in,
        java.util.function.Function<Integer, C> f, Serialiser<? extends T> tSerialiser) throws IOException {
        return EncodedDataCodec.readCollection(in, f, tSerialiser);
    }

    /**
     * Write strings in a {@link Collection}.
     *
     * @param out OutputStream to write to.
     * @param ss A collection of strings.
     * @throws IOException if there is a failure.
     */
    protected static final void writeStrings(OutputStream out, Collection<String> ss) throws IOException {
        EncodedDataCodec.writeInt32(out, ss.size());
        for (String s : ss) {
            EncodedDataCodec.writeString(out, s);
        }
    }

    /**
     * Read a list of strings.
     *
     * @param in InputStream to read from.
     * @return A list of strings.
     * @throws IOException if there is a failure.
     */
    protected static final List<String> readStrings(InputStream in) throws IOException {
        final int n = readCount(in);
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            result.add(EncodedDataCodec.readString(in));
        }
        return result;
    }

    /**
     * Read the number of elements of a collection.
     *
     * @param in InputStream to read from.
     * @return the number of elements.
     * @throws IOException if there is a failure or the number is negative.
     */
    private static int readCount(InputStream in) throws IOException {
        // Zero is valid and yields an empty collection; negative counts are rejected here, so
        // every reader shares the check.
        final int n = EncodedDataCodec.readInt32(in);
        if (n < 0) {
            throw new IOException("Invalid collection size " + n);
        }
        return n;
    }

    @Override
    public String toString() {
        // For example BooleanSerialiser gives "BooleanSerialiser<Boolean>"; an anonymous subclass
        // has an empty simple name, giving "<Object>" for the sentinel.
        return String.format("%s<%s>", getClass().getSimpleName(), valueType.getSimpleName());
    }
}
