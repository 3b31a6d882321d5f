package com.dortaria.diffusion.io.encoding;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Utility methods to simplify encoding and decoding of common data types.
 * 
 */
@SuppressWarnings({ "javadoc", "unchecked" })
public final class EncodedDataCodec {

    /**
     * An exception to throw when the input stream is exhausted.
     * 
     */
    public static class StreamExhaustedException extends IOException {
        public StreamExhaustedException() {
            super("Stream exhausted");
        }
    }

    private static final FastThreadLocal<byte[]> THREAD_LOCAL_BYTE_ARRAY =
        FastThreadLocal.withInitial(() -> new byte[64]);

    private EncodedDataCodec() {
    }

    public static void writeByte(OutputStream out, byte value) throws IOException {
        out.write(value);
    }

    public static byte readByte(InputStream in) throws IOException {
        final int i = in.read();
        if (i == -1) {
            throw new StreamExhaustedException();
        }
        return (byte) i;
    }

    public static void writeInt32(OutputStream out, int value) throws IOException {
        int v = value;
        // While v does not fit into 7 bits, write 7 bits at a time
        while ((v & ~0x7fL) != 0) {
            // Take 7 bits, and set msb to 1, with intent of continuing
            out.write((v & 0x7f) | 0x80);
            v = v >>> 7;
        }
        // Remaining fits into 7bits, so by setting msb to 0 we're done
        out.write(v);
    }

    public static int readInt32(InputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 7) {
            final byte i = readByte(in);
            result |= (i & 0x7f) << shift;
            if ((i & 0x80) == 0) {
                // msb clear so this is the last byte
                return result;
            }
        }
        throw new IOException("Malformed int32");
    }

    public static void writeInt32(ByteBuffer out, int value) {
        int v = value;
        // While v does not fit into 7 bits, write 7 bits at a time
        while ((v & ~0x7fL) != 0) {
            // Take 7 bits, and set msb to 1, with intent of continuing
            out.put((byte) ((v & 0x7f) | 0x80));
            v = v >>> 7;
        }
        // Remaining fits into 7bits, so by setting msb to 0 we're done
        out.put((byte) v);
    }

    public static int readInt32(ByteBuffer in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 7) {
            final byte i = in.get();
            result |= (i & 0x7f) << shift;
            if ((i & 0x80) == 0) {
                // msb clear so this is the last byte
                return result;
            }
        }
        throw new IOException("Malformed int32");
    }

    public static int lengthOfEncodedInt32(int v) {
        if (v < 0) {
            return 5;
        }
        if (v < 128) {
            return 1;
        }
        if (v < 16384) {
            return 2;
        }
        if (v < 2097152) {
            return 3;
        }
        if (v < 268435456) {
            return 4;
        }
        return 5;
    }

    public static void writeInt64(OutputStream out, long value) throws IOException {
        long v = value;
        // While v does not fit into 7 bits, write 7 bits at a time
        while ((v & ~0x7fL) != 0) {
            // Take 7 bits, and set msb to 1, with intent of continuing
            out.write((int) (v & 0x7f) | 0x80);
            v = v >>> 7;
        }
        // Remaining fits into 7bits, so by setting msb to 0 we're done
        out.write((int) v);
    }

    public static long readInt64(InputStream in) throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            final byte i = readByte(in);
            result |= ((long) (i & 0x7f)) << shift;
            if ((i & 0x80) == 0) {
                // msb clear so this is the last byte
                return result;
            }
        }
        throw new IOException("Malformed int64");
    }

    public static void writeDouble(OutputStream out, double value) throws IOException {
        writeInt64(out, Double.doubleToLongBits(value));
    }

    public static double readDouble(InputStream in) throws IOException {
        return Double.longBitsToDouble(readInt64(in));
    }

    public static int lengthOfEncodedInt64(long v) {
        if (v < 0) {
            return 10;
        }
        if (v < 128) {
            return 1;
        }
        if (v < 16384) {
            return 2;
        }
        if (v < 2097152) {
            return 3;
        }
        if (v < 268435456) {
            return 4;
        }
        if (v < 34359738368L) {
            return 5;
        }
        if (v < 4398046511104L) {
            return 6;
        }
        if (v < 562949953421312L) {
            return 7;
        }
        if (v < 72057594037927936L) {
            return 8;
        }
        return 9;
    }

    public static void writeByteArray(OutputStream out, byte[] bytes) throws IOException {
        writeInt32(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    public static byte[] readByteArray(InputStream in) throws IOException {
        final int length = readLength(in);
        return IOUtils.readByteArray(in, length);
    }

    /**
     * Write a UTF8 string to an output stream.
     * 
     * @param out
     *                OutputStream to write to.
     * @param s
     *                UTF8 String to write.
     * @throws IOException
     */
    public static void writeString(OutputStream out, String s)
        throws IOException {
        writeInt32(out, FastEncoder.utf8Length(s));
        FastEncoder.utf8Encode(s, out);
    }

    /**
     * Read a UTF8 string from an input stream.
     * 
     * @param in
     *                The InputStream to read from.
     * @return The UTF8 String from the input stream.
     * @throws IOException
     */
    public static String readString(InputStream in)
        throws IOException {
        final int length = readLength(in);
        // Avoid any overhead of wrapping in a byte buffer
        final byte[] bytes = temporaryBytes(length);
        IOUtils.readByteArray(in, bytes, length);
        return CharsetUtils.bytesUTF8ToString(bytes, 0, length);
    }

    /**
     * Reads a length or element count, which must not be negative.
     */
    private static int readLength(InputStream in) throws IOException {
        final int length = readInt32(in);
        if (length < 0) {
            throw new IOException("Malformed length " + length);
        }
        return length;
    }

    /**
     * Initial capacity for a container of n elements, limited to the bytes
     * available without blocking, as every element takes at least one byte.
     */
    private static int initialCapacity(InputStream in, int n) throws IOException {
        return Math.min(n, Math.max(in.available(), 0));
    }

    /**
     * Gets an array of bytes in the calling thread of at least the given size.
     * 
     * @param length
     *                minimum length for array
     * @return a thread-local array of bytes of at least the given size.
     */
    private static byte[] temporaryBytes(int length) {
        final byte[] cached = THREAD_LOCAL_BYTE_ARRAY.get();
        if (cached.length >= length) {
            return cached;
        }

        final byte[] larger = new byte[length];
        THREAD_LOCAL_BYTE_ARRAY.set(larger);
        return larger;
    }

    public static void writeBoolean(OutputStream out, boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        final byte b1 = readByte(in);
        if (b1 == 0) {
            return false;
        } else {
            if (b1 == 1) {
                return true;
            }
        }
        throw new IOException("Malformed boolean");
    }

    public static <T> void writeCollection(OutputStream out, WriteSerialiser<T> tSerialiser, Collection<? extends T> ts)
        throws IOException {

        writeInt32(out, ts.size());
        for (final T t : ts) {
            tSerialiser.write(out, t);
        }
    }

    public static <T> void writeNullable(OutputStream out, WriteSerialiser<T> tSerialiser, T value)
        throws IOException {
        if (value == null) {
            writeByte(out, (byte) 0);
        } else {
            writeByte(out, (byte) 1);
            tSerialiser.write(out, value);
        }
    }

    public static <K, V> void writeMap(OutputStream out, WriteSerialiser<K> kSerialiser, WriteSerialiser<V> vSerialiser,
        Map<K, V> map) throws IOException {

        writeInt32(out, map.size());
        for (final Map.Entry<K, V> entry : map.entrySet()) {
            kSerialiser.write(out, entry.getKey());
            vSerialiser.write(out, entry.getValue());
        }
    }

    public static void writeStringMap(OutputStream out, Map<String, String> map) throws IOException {
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeString, map);
    }

    public static <K, V> Map<K, V> readMap(InputStream in, ReadSerialiser<K> kSerialiser,
        ReadSerialiser<V> vSerialiser) throws IOException {

        final int n = readLength(in);
        final Map<K, V> map;
        if (n == 0) {
            return Collections.emptyMap();
        }
        map = new HashMap<>(initialCapacity(in, n));

        for (int i = 0; i < n; ++i) {
            map.put(
                kSerialiser.read(in),
                vSerialiser.read(in));
        }
        return map;
    }

    public static <K, V, M extends Map<K, V>> M readMap(InputStream in, ReadSerialiser<K> kSerialiser,
        ReadSerialiser<V> vSerialiser, Supplier<M> mapSupplier) throws IOException {

        final int n = readLength(in);
        final M map = mapSupplier.get();
        for (int i = 0; i < n; ++i) {
            map.put(
                kSerialiser.read(in),
                vSerialiser.read(in));
        }
        return map;
    }

    public static Map<String, String> readStringMap(InputStream in) throws IOException {
        return readMap(in, EncodedDataCodec::readString, EncodedDataCodec::readString);
    }

    public static <T> List<T> readList(InputStream in, ReadSerialiser<? extends T> tSerialiser)
        throws IOException {
        return readCollection(in, ArrayList::new, tSerialiser);
    }

    public static <T> T readNullable(InputStream in, ReadSerialiser<? extends T> tSerialiser)
        throws IOException {
        final byte present = readByte(in);
        if (present == 0) {
            return null;
        } else {
            return tSerialiser.read(in);
        }
    }

    public static <T, C extends Collection<? super T>> C readCollection(InputStream in, Function<Integer, C> f,
        ReadSerialiser<? extends T> tSerialiser) throws IOException {

        final int n = readLength(in);
        final C result = f.apply(initialCapacity(in, n));
        for (int i = 0; i < n; ++i) {
            result.add(tSerialiser.read(in));
        }

        return result;
    }

    public static <T extends Enum<T>> void writeEnums(OutputStream out, EnumConverter<T> converter, Collection<T> v)
        throws IOException {
        EncodedDataCodec.writeCollection(out, (o, x) -> EncodedDataCodec.writeByte(o, converter.toByte(x)), v);
    }

    public static <T extends Enum<T>> EnumSet<T> readEnumSet(
        Class<T> clazz,
        InputStream in,
        EnumConverter<T> converter) throws IOException {
        return readCollection(in, x -> EnumSet.noneOf(clazz), i -> converter.fromByte(EncodedDataCodec.readByte(in)));
    }

    public static void writeStrings(OutputStream out, Collection<String> ss) throws IOException {
        writeCollection(out, EncodedDataCodec::writeString, ss);
    }

    public static List<String> readStrings(InputStream in) throws IOException {
        return readList(in, EncodedDataCodec::readString);
    }
}
