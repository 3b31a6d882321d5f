package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import java8.util.function.Function;

/**
 * Base class for {@link DataType}s with a well-defined serialisation.
 * <P>
 * @param <V> the type of value
 * @param <C> the type of implementation value
 */
public abstract class AbstractDataType<V, C extends ArrayIBytes> implements DataType<V> {
    /** Thread-local shared output stream */
    private static final FastThreadLocal<IBytesOutputStreamImpl> THREAD_LOCAL_OUTPUT_STREAM =
        FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    /** Get the thread-local shared output stream, reset for use */
    protected static final IBytesOutputStreamImpl threadLocalIBytesOutputStream() {
        final IBytesOutputStreamImpl result = THREAD_LOCAL_OUTPUT_STREAM.get();
        // The stream is shared by every caller on this thread, so it is cleared here. A caller
        // must finish with it before any other use on the same thread clears it again.
        result.reset();
        return result;
    }

    /** The data type name. */
    private final String typeName;

    /** The implementation class */
    private final Class<C> implementationClass;

    /** The value class */
    private final Class<?> valueClass;

    /** The binary delta type, if any */
    private final BinaryDeltaType<V, C> binaryDeltaType;

    /** The serialised binary delta type, if any */
    private final DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType;

    /** Factory for implementation values */
    private final SupplierFromBytes<C> implementationFactory;

    /** Convert values to implementation values */
    private final Function<V, C> vToC;

    /** Convert implementation values to values */
    private final Function<C, V> cToV;

    /** Map of alternate value converters */
    private final Map<Class<?>, SupplierFromBytes<?>> valueConverters = new HashMap<>();

    /**
     * Constructor.
     * <P>
     * @param typeName the type name
     * @param valueClass the value class
     * @param implementationClass the implementation class
     * @param implementationFactory factory for implementation values
     * @param vToC function to convert values to implementation values
     * @param cToV function to convert implementation values to values
     * @param extraValueConverters map of additional value converters
     * @param withBinaryDelta if set, creates a binary delta type for the data type
     */
    protected AbstractDataType(
        String typeName,
        Class<?> valueClass,
        Class<C> implementationClass,
        SupplierFromBytes<C> implementationFactory,
        Function<V, C> vToC,
        Function<C, V> cToV,
        Map<Class<?>, SupplierFromBytes<?>> extraValueConverters,
        boolean withBinaryDelta) {

        this.typeName = typeName;
        this.valueClass = valueClass;
        this.implementationClass = implementationClass;
        this.implementationFactory = implementationFactory;
        this.vToC = vToC;
        this.cToV = cToV;

        // Both delta types exist together or neither does. Callers of binaryDeltaType() and
        // serializedBinaryDeltaType() must handle null when this is off.
        if (withBinaryDelta) {
            binaryDeltaType = new BinaryDeltaType<>(implementationFactory, vToC, cToV);
            // The serialised variant treats any Bytes as the value, whatever its class, by
            // converting it to an ArrayIBytes.
            final Function<Bytes, ArrayIBytes> serializedVToC = x -> ArrayIBytes.toArrayIBytes(IBytes.toIBytes(x));
            final Class<Bytes> bytesClass = Bytes.class;
            serializedBinaryDeltaType = new BinaryDeltaType<>(
                "serialized binary",
                implementationFactory,
                serializedVToC,
                bytesClass::cast);
        } else {
            binaryDeltaType = null;
            serializedBinaryDeltaType = null;
        }

        // Extra converters go in first. Bytes and IBytes are then always mapped to the
        // implementation factory, and an extra converter for either key makes the constructor
        // throw.
        valueConverters.putAll(extraValueConverters);
        putIfAbsent(valueConverters, Bytes.class, implementationFactory);
        putIfAbsent(valueConverters, IBytes.class, implementationFactory);
    }

    /** Put unless entry already exists */
    private static <K, V> void putIfAbsent(Map<K, V> map, K key, V value) {
        // This overwrites before it throws. That is harmless only because the throw aborts
        // construction.
        if (map.put(key, value) != null) {
            throw new IllegalArgumentException("Invalid extra value converter: " + key);
        }
    }

    @Override
    public final String getTypeName() {
        return typeName;
    }

    @Override
    public void writeValue(V value, OutputStream out) throws IOException {
        toBytes(value).copyTo(out);
    }

    @Override
    public final ArrayIBytes toBytes(V value) throws IllegalArgumentException {
        final C bytes = vToC.apply(value);
        // A null result from vToC means the value could not be converted. It is rejected rather
        // than returned.
        if (bytes == null) {
            throw new IllegalArgumentException(this + " cannot convert value to Bytes: " + value);
        }
        return bytes;
    }

    @Override
    public final V readValue(byte[] in, int offset, int length) {
        return cToV.apply(implementationFactory.get(in, offset, length));
    }

    @Override
    public final V readValue(Bytes bytes) throws InvalidDataException {
        // Only an exact class match is used as-is, with no byte copy. Subclasses and other Bytes
        // are decoded from a byte array.
        if (bytes.getClass().equals(implementationClass)) {
            return cToV.apply(implementationClass.cast(bytes));
        }
        return readValue(IBytes.toByteArray(bytes));
    }

    @Override
    public final V readValue(byte[] bytes) throws InvalidDataException {
        return readValue(bytes, 0, bytes.length);
    }

    @Override
    public final DeltaType<V, ?> deltaType(String name) {
        final BinaryDeltaType<V, C> bdt = binaryDeltaType();
        // The only name accepted is that of the binary delta type, and only when one was created.
        if (bdt != null && name.equals(bdt.getName())) {
            return bdt;
        }
        throw new IllegalArgumentException(this + " has no '" + name + "' delta type");
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <D> DeltaType<V, D> deltaType(Class<D> deltaClass) {
        // A request for BinaryDelta or any supertype of it gets the binary delta type.
        if (deltaClass.isAssignableFrom(BinaryDelta.class)) {
            final DeltaType<V, D> bdt = (DeltaType<V, D>) binaryDeltaType();
            if (bdt != null) {
                return bdt;
            }
        }
        throw new IllegalArgumentException(this + " has no delta type for " + deltaClass);
    }

    @Override
    public final BinaryDeltaType<V, C> binaryDeltaType() {
        return binaryDeltaType;
    }

    @Override
    public DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType() {
        return serializedBinaryDeltaType;
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, byte[] bytes, int offset, int length) throws
        InvalidDataException, IllegalArgumentException, IndexOutOfBoundsException {

        // The value class is checked first. The converters are consulted only when the requested
        // class is not a supertype of the value class.
        if (classOfT.isAssignableFrom(valueClass)) {
            return classOfT.cast(readValue(bytes, offset, length));
        } else {
            final SupplierFromBytes<?> converter = valueConverters.get(classOfT);
            if (converter != null) {
                return classOfT.cast(converter.get(bytes, offset, length));
            } else {
                throw new IllegalArgumentException(this + " is incompatible with values of " + classOfT);
            }
        }
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, byte[] bytes) throws InvalidDataException, IllegalArgumentException {
        return readAs(classOfT, bytes, 0, bytes.length);
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, Bytes bytes)
        throws InvalidDataException, IllegalArgumentException {

        if (isCompatible(bytes)) {
            // Asking for Object when the implementation class is not itself a value decodes to a
            // value of type V rather than returning the raw bytes. Otherwise the bytes object is
            // returned directly if it is already of the requested class.
            if (classOfT == Object.class && !valueClass.isAssignableFrom(implementationClass)) {
                return readAs(classOfT, IBytes.toByteArray(bytes));
            } else {
                if (classOfT.isInstance(bytes)) {
                    return classOfT.cast(bytes);
                }
            }
        }

        // Everything else is copied to an array and goes through the converter lookup.
        return readAs(classOfT, IBytes.toByteArray(bytes));
    }

    /**
     * Determine whether a bytes value is compatible with the implementation class
     */
    protected boolean isCompatible(Bytes bytes) {
        return implementationClass.isInstance(bytes);
    }

    @Override
    public final <T> boolean canReadAs(Class<T> otherValueClass) {
        return otherValueClass.isAssignableFrom(valueClass) || valueConverters.containsKey(otherValueClass);
    }

    /**
     * Determine the cost of writing a CBOR integer of the value.
     * <P>
     * @param value the value
     * <P>
     * @return the min bytes to write the length out in CBOR
     */
    protected static final int cborIntegerCost(final long value) {
        // The cost is one header byte plus 0, 1, 2, 4 or 8 bytes by magnitude. For example, 23
        // costs 1, 24 costs 2, 256 costs 3 and 65536 costs 5.
        final long absolute = value < 0L ? Math.abs(value) - 1L : value;

        if (absolute < 24L) {
            return 1;
        }
        if (absolute <= 0xFFL) {
            return 2;
        }
        if (absolute <= 0xFFFFL) {
            return 3;
        }
        if (absolute <= 0xFFFFFFFFL) {
            return 5;
        }

        return 9;
    }


    @Override
    public void validate(Bytes bytes) throws InvalidDataException {
        validate(readValue(bytes));
    }

    @Override
    public int hashCode() {
        // This hashes the name only, consistent with equals comparing names.
        return typeName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof DataType<?>) {
            // Equality is by type name against any DataType implementation, not only this class.
            return typeName.equals(((DataType<?>) o).getTypeName());
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        return getTypeName() + " data type";
    }
}
