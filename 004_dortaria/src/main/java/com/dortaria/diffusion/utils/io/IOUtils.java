package com.dortaria.diffusion.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input and output utilities.
 */
public final class IOUtils {

    private IOUtils() {
        // Disable construction of utility class
    }

    /**
     * Close a resource, ignoring any exception.
     *
     * @param closeable the resource, may be null
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // Ignored
            }
        }
    }

    /**
     * Read an exact number of bytes.
     *
     * @param in the stream to read from
     * @param length the number of bytes
     * @return the bytes
     * @throws IOException if the stream ends before the bytes are read
     */
    public static byte[] readByteArray(InputStream in, int length) throws IOException {
        final byte[] bytes = new byte[length];
        readByteArray(in, bytes, length);
        return bytes;
    }

    /**
     * Read an exact number of bytes into the start of an array.
     *
     * @param in the stream to read from
     * @param bytes the array to read into
     * @param length the number of bytes
     * @throws IOException if the stream ends before the bytes are read
     */
    public static void readByteArray(InputStream in, byte[] bytes, int length) throws IOException {
        int read = 0;
        while (read < length) {
            final int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("Stream exhausted after " + read + " of " + length + " bytes");
            }
            read += n;
        }
    }

    /**
     * Read all the remaining bytes of a stream.
     *
     * @param in the stream to read from
     * @return the bytes
     * @throws IOException if the stream cannot be read
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Write a short, most significant byte first.
     */
    public static void writeShortBigEndian(OutputStream out, short value) throws IOException {
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }

    /**
     * Write an int, most significant byte first.
     */
    public static void writeIntBigEndian(OutputStream out, int value) throws IOException {
        out.write(value >>> 24 & 0xff);
        out.write(value >>> 16 & 0xff);
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }

    /**
     * Write a long, most significant byte first.
     */
    public static void writeLongBigEndian(OutputStream out, long value) throws IOException {
        writeIntBigEndian(out, (int) (value >>> 32));
        writeIntBigEndian(out, (int) value);
    }

    /**
     * Resolves a file by name, as given, then in the config folder, then in
     * the install folder.
     *
     * @param name the file name
     * @param configLocation the config folder
     * @param diffusionHome the install folder
     * @return the file
     * @throws IllegalArgumentException if the file is found in none of them
     */
    public static File resolveResource(String name, String configLocation, String diffusionHome) {
        File result = new File(name);
        if (!result.exists() && !result.isAbsolute()) {
            result = new File(configLocation, name);
            if (!result.exists()) {
                result = new File(diffusionHome, name);
            }
        }
        if (!result.exists()) {
            throw new IllegalArgumentException("The resource '" + name + "' could not be found, " +
                "tried '" + new File(configLocation, name).getPath() + "' " +
                "and '" + new File(diffusionHome, name).getPath() + "'");
        }
        return result;
    }
}
