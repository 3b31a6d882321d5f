package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.jcip.annotations.ThreadSafe;

/**
 * A file of delayed events, written in arrival order and read back in the same order.
 * <p>
 * Each record is the record type code, the time it was written, the topic id, and the length and
 * bytes of its body (empty for adds and removes). A buffer is written until it is switched to
 * reading; switching it back to writing empties it.
 */
@ThreadSafe
final class FileBuffer implements Closeable {

    private static final int HEADER_LENGTH = 1 + 8 + 4 + 4;

    private final Path path;
    private final DirectByteBufferPool bufferPool;
    private final FileChannel channel;

    /** The position of the next record to read. */
    private long readPosition;

    /**
     * Constructor.
     *
     * @param path the file, created empty if it does not exist
     * @param bufferPool the pool of buffers used for reading and writing
     * @throws IOException if the file cannot be opened
     */
    FileBuffer(Path path, DirectByteBufferPool bufferPool) throws IOException {
        this.path = path;
        this.bufferPool = bufferPool;
        this.channel = FileChannel.open(
            path,
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    void add(int topicId) throws DelayQueueException {
        write(RecordType.ADD, topicId, null);
    }

    void remove(int topicId) throws DelayQueueException {
        write(RecordType.REMOVE, topicId, null);
    }

    void update(int topicId, IBytes value) throws DelayQueueException {
        write(RecordType.UPDATE, topicId, value);
    }

    void applyDelta(int topicId, IBytes delta) throws DelayQueueException {
        write(RecordType.DELTA, topicId, delta);
    }

    private synchronized void write(RecordType type, int topicId, IBytes body) throws DelayQueueException {
        final byte[] bytes = body == null ? new byte[0] : body.toByteArray();
        final ByteBuffer buffer = bufferPool.provide(HEADER_LENGTH + bytes.length);
        try {
            buffer.clear();
            buffer.put(type.code());
            buffer.putLong(SystemTime.currentTimeMillis());
            buffer.putInt(topicId);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
            buffer.flip();
            long position = channel.size();
            while (buffer.hasRemaining()) {
                position += channel.write(buffer, position);
            }
        }
        catch (IOException e) {
            throw new DelayQueueException(e);
        }
        finally {
            bufferPool.release(buffer);
        }
    }

    /**
     * Starts reading the records from the first.
     *
     * @return the reader of the records
     */
    synchronized DelayedEventBufferReader switchToReading() {
        readPosition = 0L;
        return this::readEarlier;
    }

    /**
     * Empties the buffer for writing.
     *
     * @throws DelayQueueException if the file cannot be emptied
     */
    synchronized void switchToWriting() throws DelayQueueException {
        try {
            channel.truncate(0L);
        }
        catch (IOException e) {
            throw new DelayQueueException(e);
        }
        readPosition = 0L;
    }

    /**
     * @return the time the first record was written, or
     * {@link DelayedEventBufferReader#EXHAUSTED} if there is none
     */
    synchronized long pollFirst() throws DelayQueueException {
        final ByteBuffer header = readHeader(0L);
        if (header == null) {
            return DelayedEventBufferReader.EXHAUSTED;
        }
        try {
            return header.getLong(1);
        }
        finally {
            bufferPool.release(header);
        }
    }

    private synchronized long readEarlier(
        long upperLimit,
        DelayedEventBufferReader.TimestampedEventConsumer consumer) throws DelayQueueException {

        while (true) {
            final ByteBuffer header = readHeader(readPosition);
            if (header == null) {
                return DelayedEventBufferReader.EXHAUSTED;
            }
            final RecordType type;
            final long timestamp;
            final int topicId;
            final int length;
            try {
                type = RecordType.fromCode(header.get(0));
                timestamp = header.getLong(1);
                topicId = header.getInt(9);
                length = header.getInt(13);
            }
            finally {
                bufferPool.release(header);
            }
            if (timestamp >= upperLimit) {
                return timestamp;
            }
            final IBytes body = readBody(readPosition + HEADER_LENGTH, length);
            readPosition += HEADER_LENGTH + length;
            consumer.accept(type, timestamp, topicId, body);
        }
    }

    /**
     * @return a buffer holding the header at the position, to be released by the caller, or null
     * if no record starts there
     */
    private ByteBuffer readHeader(long position) throws DelayQueueException {
        final ByteBuffer buffer = bufferPool.provide(HEADER_LENGTH);
        try {
            buffer.clear();
            buffer.limit(HEADER_LENGTH);
            if (!readFully(buffer, position)) {
                bufferPool.release(buffer);
                return null;
            }
            return buffer;
        }
        catch (IOException e) {
            bufferPool.release(buffer);
            throw new DelayQueueException(e);
        }
    }

    private IBytes readBody(long position, int length) throws DelayQueueException {
        if (length == 0) {
            return null;
        }
        final ByteBuffer buffer = bufferPool.provide(length);
        try {
            buffer.clear();
            buffer.limit(length);
            if (!readFully(buffer, position)) {
                throw new DelayQueueException("Truncated record in " + path);
            }
            buffer.flip();
            final byte[] bytes = new byte[length];
            buffer.get(bytes);
            return new ArrayIBytes(bytes);
        }
        catch (IOException e) {
            throw new DelayQueueException(e);
        }
        finally {
            bufferPool.release(buffer);
        }
    }

    /**
     * @return false if the file ends before the buffer is full
     */
    private boolean readFully(ByteBuffer buffer, long position) throws IOException {
        long p = position;
        while (buffer.hasRemaining()) {
            final int n = channel.read(buffer, p);
            if (n < 0) {
                return false;
            }
            p += n;
        }
        return true;
    }

    @Override
    public void close() {
        try {
            channel.close();
        }
        catch (IOException e) {
            // Nothing more can be done with a file that fails to close.
        }
    }

    /**
     * Deletes the file, if it exists.
     */
    void deleteFile() {
        try {
            Files.deleteIfExists(path);
        }
        catch (IOException e) {
            // The store deletes leftover files when it next starts.
        }
    }

    @Override
    public String toString() {
        return "FileBuffer[" + path + ']';
    }
}
