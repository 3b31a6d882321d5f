package com.dortaria.diffusion.content.encoding;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.jcip.annotations.NotThreadSafe;

/**
 * Compression and decompression using "zlib" compression algorithm.
 * <p>
 * Instances are not thread safe; use {@link #forThread()} to get one per thread.
 *
 */
@NotThreadSafe
public final class ZlibCompression {
    /**
     * Get a {@link ZlibCompression} that can be used repeatedly by this thread.
     *
     * @return {@link ZlibCompression}
     */
    public static ZlibCompression forThread() {
        return THREAD_LOCAL.get();
    }

    private static final FastThreadLocal<ZlibCompression> THREAD_LOCAL = FastThreadLocal.withInitial(
        ZlibCompression::new);

    private static final byte[] EMPTY = new byte[0];

    private final Deflater deflater = new Deflater();

    private final Inflater inflater = new Inflater();

    /**
     * Temporary buffer for compression/decompression operations.
     */
    private byte[] temporaryBuffer;

    /**
     * The output of the last compression or decompression.
     */
    private final IBytesOutputStream bytes = new IBytesOutputStreamImpl();

    /**
     * Lazy initialized {@link CompressedIBytesOutputStream}.
     */
    private CompressedIBytesOutputStream stream = null;

    /**
     * The maximum size to allow uncompressed data to grow before it is deflated.
     */
    private final int maximumUncompressed;

    /**
     * Create a {@link ZlibCompression} with the configured size of the temporary buffer used for
     * compression/decompression.
     * <p>
     * The default size is configurable with the system configuration option
     * {@code diffusion.zlib.initial_temporary_buffer_size}.
     * <p>
     * The maximum size is configurable with {@code diffusion.zlib.maximum_uncompressed_buffer_size}.
     */
    public ZlibCompression() {
        this(
            ConfigurationUtils.getIntegerSystemProperty("diffusion.zlib.initial_temporary_buffer_size", 65536),
            ConfigurationUtils.getIntegerSystemProperty("diffusion.zlib.maximum_uncompressed_buffer_size", 1024 * 1024)
        );
    }

    ZlibCompression(int temporaryBufferLength, int maximumUncompressed) {
        this.maximumUncompressed = maximumUncompressed;
        temporaryBuffer = new byte[temporaryBufferLength];
    }

    /**
     * Compress bytes.
     *
     * @param compressionLevel the level of compression. From {@link Deflater#BEST_SPEED} to
     *        {@link Deflater#BEST_COMPRESSION}
     * @param bytes the uncompressed bytes
     * @param off offset to start at
     * @param len the number of bytes to compress
     * @return Compressed {@link IBytesOutputStream}
     */
    public IBytesOutputStream compress(int compressionLevel, byte[] bytes, int off, int len) {
        try {
            resetForCompress(compressionLevel);
            compressSome(bytes, off, len);
            finishCompress();
            return this.bytes;
        }
        finally {
            /*
             * null the reference to the uncompressed data
             */
            deflater.setInput(EMPTY);
        }
    }

    /**
     * Compress bytes at the default compression level.
     *
     * @param bytes the uncompressed bytes
     * @param off offset to start at
     * @param len the number of bytes to compress
     * @return Compressed {@link IBytesOutputStream}
     */
    public IBytesOutputStream compress(byte[] bytes, int off, int len) {
        return compress(Deflater.DEFAULT_COMPRESSION, bytes, off, len);
    }

    /**
     * Uncompress bytes.
     *
     * @param bytes the compressed bytes
     * @param off offset to start at
     * @param len the number of bytes to uncompress
     * @return uncompressed {@link IBytesOutputStream}
     * @throws DataFormatException in the event of an invalid compressed data stream.
     */
    public IBytesOutputStream decompress(byte[] bytes, int off, int len) throws DataFormatException {
        this.bytes.reset();
        try {
            inflater.setInput(bytes, off, len);

            while (!inflater.finished()) {
                int count = inflater.inflate(temporaryBuffer);

                if (count == 0 && !inflater.finished()) {
                    throw new DataFormatException("Failed to decompress message");
                }

                this.bytes.write(temporaryBuffer, 0, count);
            }
            return this.bytes;
        }
        finally {
            inflater.reset();
        }
    }

    /**
     * Reset and return a reusable stream that compresses the data written to it. The stream must be
     * closed before its bytes are accessed.
     *
     * @param compressionLevel The compression level to compress to
     * @return {@link IBytesOutputStream}
     */
    public IBytesOutputStream resetIBytesOutputStream(int compressionLevel) {
        if (stream == null) {
            stream = new CompressedIBytesOutputStream();
        }
        stream.reset(compressionLevel);
        return stream;
    }

    /**
     * Reset this for compressing.
     *
     * @param compressionLevel The compression level to use.
     */
    private void resetForCompress(int compressionLevel) {
        deflater.reset();
        bytes.reset();
        deflater.setLevel(compressionLevel);
    }

    /**
     * Compress some bytes.
     * <p>
     * Will loop until all the bytes are compressed.
     *
     * @param b the uncompressed bytes
     * @param off offset to start at
     * @param len the number of bytes to compress
     */
    private void compressSome(byte[] b, int off, int len) {
        if (deflater.finished()) {
            /*
             * This should not occur, but if it does that's a programming error
             * so assert.
             */
            throw new IllegalStateException("Deflater finished");
        }
        deflater.setInput(b, off, len);
        while (!deflater.needsInput()) {
            deflate();
        }
    }

    /**
     * Complete compression of the bytes.
     */
    private void finishCompress() {
        deflater.finish();
        while (!deflater.finished()) {
            deflate();
        }
    }

    /**
     * Deflate into the temporary buffer and append the output to {@link #bytes}.
     */
    private void deflate() {
        int count = deflater.deflate(temporaryBuffer);
        this.bytes.write(temporaryBuffer, 0, count);
    }

    /**
     * A stream that compresses the data written to it. Callers must call {@link #close()} before
     * accessing the compressed bytes; only {@link #length()} may be called before then.
     */
    @NotThreadSafe
    private final class CompressedIBytesOutputStream extends IBytesOutputStream {
        private int compressionLevel;
        /**
         * The number of bytes used in {@link #uncompressed}.
         */
        private int used;
        /**
         * The first 'used' bytes of this are the uncompressed data.
         */
        private byte[] uncompressed = new byte[32];

        void reset(int compressionLevel) {
            this.compressionLevel = compressionLevel;
            reset();
        }

        @Override
        public void reset() {
            // Note: any uncompressed data is discarded, not compressed, when reset is called.
            used = 0;
            resetForCompress(compressionLevel);
        }

        @Override
        public void write(int b) {
            maybeGrowUncompressed(1);
            uncompressed[used] = (byte) b;
            used++;
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            maybeGrowUncompressed(len);
            System.arraycopy(b, off, uncompressed, used, len);
            used += len;
        }

        private void maybeGrowUncompressed(int required) {
            int currentLength = uncompressed.length;
            if (currentLength - used < required) {
                int newLength = Math.max(used + required, currentLength << 1);
                if (newLength > maximumUncompressed) {
                    deflateUncompressed();
                    if (currentLength < required) {
                        // Reallocate to the newly required size.
                        uncompressed = new byte[required];
                    }
                } else {
                    // Grow the buffer, keeping the data already in it.
                    uncompressed = Arrays.copyOf(uncompressed, newLength);
                }
            }
        }

        @Override
        public void close() {
            deflateUncompressed();
            finishCompress();
        }

        /**
         * Compress the data in {@link #uncompressed} into {@link ZlibCompression#bytes} and empty
         * the buffer.
         */
        private void deflateUncompressed() {
            compressSome(uncompressed, 0, used);
            used = 0;
        }

        @Override
        public void flush() {
            deflateUncompressed();
            int len;
            do {
                len = deflater.deflate(temporaryBuffer, 0, temporaryBuffer.length, Deflater.SYNC_FLUSH);
                bytes.write(temporaryBuffer, 0, len);
                if (len == temporaryBuffer.length) {
                    temporaryBuffer = new byte[temporaryBuffer.length << 1];
                }
            }
            while (len != 0);
        }

        @Override
        public int length() {
            return bytes.length();
        }

        @Override
        public IBytes toBytes() {
            checkFinished();
            return bytes.toIBytes();
        }

        @Override
        public byte[] toByteArray() {
            checkFinished();
            return bytes.toByteArray();
        }

        @Override
        public String fromUTF8() {
            throw new UnsupportedOperationException("Compressed data isn't UTF8");
        }

        @Override
        public void copyTo(OutputStream out) throws IOException {
            checkFinished();
            bytes.copyTo(out);
        }

        @Override
        public void copyTo(ByteBuffer buffer) {
            checkFinished();
            bytes.copyTo(buffer);
        }

        @Override
        public IBytesInputStream newInputStream() {
            checkFinished();
            return bytes.newInputStream();
        }

        @Override
        public void appendHex(StringBuilder sb, int length) {
            checkFinished();
            bytes.appendHex(sb, length);
        }

        private void checkFinished() {
            if (!deflater.finished()) {
                throw new IllegalStateException("Call close before accessing bytes.");
            }
        }
    }
}
