package com.dortaria.diffusion.io.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * variable length data encoding
 *
 */
public final class EncodedDataCodec
{
    /**
     * UTF8 {@link Charset}, used for String conversions
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Initial buffer size when reading byte arrays; the buffer grows as data arrives
     */
    private static final int INITIAL_READ_BUFFER_SIZE = 8192;

    /**
     * Default Constructor
     */
    private EncodedDataCodec()
    {
    }

    /**
     * serializes a byte to stream
     *
     * @param out stream
     * @param value byte to serialize
     * @throws IOException IO failed
     */
    public static void writeByte(
        final OutputStream out,
        final byte value) throws IOException
    {
        // The unsigned byte value goes first. When the top bit is set, a trailing 1 is written, so
        // the pair matches the int32 varint of the unsigned value. For example, (byte) 0x85 (-123)
        // becomes 0x85 0x01, which is 133 as a varint.
        out.write(value & 0xFF);
        if ((value & 0x80) != 0)
        {
            out.write(1);
        }
    }

    /**
     * reads a single byte, failing at the end of the stream
     *
     * @param in stream
     * @return positive value of byte
     * @throws IOException IO failed
     */
    private static int readOneByte(
        final InputStream in) throws IOException
    {
        final int tmp = in.read();

        // A return of -1 from InputStream.read() marks end of stream. Callers get an IOException
        // and never see a sentinel value.
        if (tmp == -1)
        {
            throw new IOException("Stream exhausted");
        }

        return tmp;
    }

    /**
     * @param in stream
     * @return deserialize byte
     * @throws IOException IO failed
     */
    public static byte readByte(
        final InputStream in) throws IOException
    {
        final int rt = readOneByte(in);
        // A clear top bit means writeByte produced a single byte.
        if ((rt & 0x80) == 0)
        {
            return (byte) rt;
        }

        // varint has reserved the top bit, if its present read 1 more

        final int next = readOneByte(in);
        // writeByte only ever follows a high byte with exactly 1. Any other continuation byte is
        // not something this codec wrote.
        if (next != 1)
        {
            throw new IOException("Malformed byte");
        }

        // The cast keeps the low 8 bits, so 0x85 0x01 reads back as (byte) -123.
        return (byte) (rt | 0x80);
    }

    /**
     * @param out stream
     * @param v integer to serialize
     * @throws IOException IO failed
     */
    public static void writeInt32(
        final OutputStream out,
        final int v) throws IOException
    {
        int value = v;
        while (true)
        {
            // When no bits remain above the low 7, this byte is written without the continuation
            // bit and ends the value.
            if ((value & ~0x7F) == 0)
            {
                out.write((int) value);
                return;
            }

            out.write((int) ((value & 0x7F) | 0x80));
            // The unsigned shift lets negative values reach zero. A negative int always takes 5
            // bytes; for example, -1 is FF FF FF FF 0F. 300 encodes as AC 02.
            value = value >>> 7;
        }
    }

    /**
     * @param in stream
     * @return deserialized integer
     * @throws IOException IO failed
     */
    public static int readInt32(
        final InputStream in) throws
            IOException
    {
        int ret = 0;
        int shiftCounter = 0;
        while (true)
        {
            // Shifts 0, 7, 14, 21 and 28 allow at most 5 bytes. A sixth byte with the continuation
            // bit still set is rejected.
            if (shiftCounter >= Integer.SIZE)
            {
                throw new IOException("Malformed int32");
            }

            final int tmp = in.read();

            if (tmp == -1)
            {
                throw new IOException("Stream exhausted");
            }

            // At shift 28 only the low 4 bits of the 7 survive the int shift. The higher bits of a
            // fifth byte are dropped.
            ret |= ((tmp & 0x7F) << shiftCounter);

            if ((tmp & 0x80) == 0)
            {
                return ret;
            }

            shiftCounter += 7;
        }
    }

    /**
     * @param out stream
     * @param v long to serialize
     * @throws IOException IO failed
     */
    public static void writeInt64(
        final OutputStream out,
        final long v) throws IOException
    {
        long value = v;
        while (true)
        {
            // ~0x7F widens to -128L with sign extension, so the mask tests every upper bit of the
            // long.
            if ((value & ~0x7F) == 0)
            {
                out.write((int) value);
                return;
            }

            out.write((((int) value & 0x7F) | (int) 0x80));
            // The unsigned shift makes negative longs terminate after 10 bytes.
            value = value >>> 7;
        }
    }

    /**
     * @param in stream
     * @return deserialized long
     * @throws IOException IO failed
     */
    public static long readInt64(
        final InputStream in) throws
            IOException
    {
        long ret = 0;
        int shiftCounter = 0;
        while (true)
        {
            // Shifts 0 through 63 allow at most 10 bytes.
            if (shiftCounter >= Long.SIZE)
            {
                throw new IOException("Malformed int64");
            }

            final int tmp = in.read();

            if (tmp == -1)
            {
                throw new IOException("Stream exhausted");
            }

            // The cast to long must come before the shift. An int shift would use the distance mod
            // 32 and corrupt every byte past the fifth.
            ret |= ((long) (tmp & 0x7F) << shiftCounter);

            if ((tmp & 0x80) == 0)
            {
                return ret;
            }

            shiftCounter += 7;
        }
    }

    /**
     * @param out stream
     * @param bytes to serialize
     * @throws IOException IO failed
     */
    public static void writeBytes(
        final OutputStream out,
        final byte[] bytes) throws IOException
    {
        final int length = bytes.length;
        // The length is written as an int32 varint ahead of the raw bytes. A null array throws
        // NullPointerException here, before anything is written.
        writeInt32(out, length);
        out.write(bytes, 0, length);
    }

    /**
     * @param in stream
     * @return deserialized bytes
     * @throws IOException IO failed
     */
    public static byte[] readBytes(
        final InputStream in) throws IOException
    {
        final int length = readInt32(in);
        // A 5-byte varint can decode to a negative int, so the length is checked before any
        // allocation.
        if (length < 0)
        {
            throw new IOException("Malformed bytes length");
        }
        // The first buffer is capped so that a large declared length does not allocate up front. A
        // length of 0 returns an empty array without reading.
        byte[] ret = new byte[Math.min(length, INITIAL_READ_BUFFER_SIZE)];
        int read, offset = 0;
        while (offset < length)
        {
            if (offset == ret.length)
            {
                // The buffer doubles but never passes the declared length, and the long arithmetic
                // avoids int overflow. For example, a length of 20000 grows 8192, then 16384, then
                // 20000.
                ret = Arrays.copyOf(ret, (int) Math.min((long) length, 2L * ret.length));
            }
            // read() may return fewer bytes than requested, so the loop continues until the
            // declared length is filled.
            read = in.read(ret, offset, ret.length - offset);
            if (read == -1)
            {
                throw new IOException("Stream exhausted");
            }
            offset += read;
        }
        return ret;
    }

    /**
     * Utility for serializing a string
     *
     * @param out stream
     * @param s string data value
     * @throws IOException IO error
     */
    public static void writeString(
        final OutputStream out,
        final String s) throws IOException
    {
        // Strings travel as UTF-8 bytes with a varint length prefix.
        writeBytes(out, s.getBytes(UTF8));
    }

    /**
     * Utility for deserializing a string
     *
     * @param in stream
     * @return deserialized string data value
     * @throws IOException IO error
     */
    public static String readString(
        final InputStream in) throws IOException
    {
        // The String constructor substitutes replacement characters for malformed UTF-8 rather
        // than throwing.
        return new String(readBytes(in), UTF8);
    }
}
