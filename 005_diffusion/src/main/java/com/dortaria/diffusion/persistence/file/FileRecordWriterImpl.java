package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferDeserialiser;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link FileRecordWriter} which permits the batching of
 * write operations. When a write is requested it is serialised into a batch of
 * existing write operations before being written out to disk at some point
 * in the future. Writing to disk is performed by the executor, thus
 * permitting more than one operation to become part of the batch and to avoid
 * blocking application threads.
 * <p>
 * Writing a batch to disk releases its ByteBuffer and completes the pending
 * future.
 */
@ThreadSafe
public final class FileRecordWriterImpl implements FileRecordWriter {

    private static final int INITIAL_BUFFER_SIZE = 1024;
    private static final Logger LOG = I18nLogger.getLogger(FileRecordWriterImpl.class);
    /**
     * Read once at class load. The default is 30000 ms.
     */
    private static final long CLOSE_TIMEOUT =
        ConfigurationUtils.getLongSystemProperty("diffusion.file.close_timeout_ms", (long) 30000);

    private final FileChannel theChannel;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final DirectByteBufferPool theBufferPool;
    private final Executor executor;

    @GuardedBy("this")
    private Batch currentBatch;

    @GuardedBy("this")
    private long position;

    /**
     * Constructor.
     *
     * @param path The path of the file (must not already exist)
     * @param serverName value to write into the file header
     * @param bufferPool The ByteBufferPool that supplies small buffers
     * @param serialiser FileRecordSerialiser
     * @param openOptions The OpenOptions
     * @param executor The Executor that executes writes asynchronously in the background
     *
     * @throws IOException if there is any I/O error
     */
    public FileRecordWriterImpl(
            Path path,
            String serverName,
            DirectByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Set<? extends OpenOption> openOptions,
            Executor executor
            ) throws IOException {
        this(path, FileVersion.CURRENT_VERSION, serverName, INITIAL_BUFFER_SIZE, bufferPool, serialiser, openOptions, executor);
    }

    /**
     * Constructor.
     *
     * @param path The path of the file (must not already exist)
     * @param version The version of the file format (normally the current one)
     * @param serverName value to write into the file header
     * @param bufferSize buffer size initial
     * @param bufferPool The ByteBufferPool that supplies small buffers
     * @param serialiser FileRecordSerialiser
     * @param openOptions The OpenOptions
     * @param executor The Executor that executes writes asynchronously in the background
     *
     * @throws IOException if there is any I/O error
     */
    FileRecordWriterImpl(
            Path path,
            FileVersion version,
            String serverName,
            int bufferSize,
            DirectByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Set<? extends OpenOption> openOptions,
            Executor executor
            ) throws IOException {

        // CREATE_NEW in the open options rejects an existing file as well. This check gives a
        // clearer message.
        if (Files.exists(path)) {
            throw new IOException("File " + path + " already exists");
        }

        this.executor = executor;
        theChannel = FileChannel.open(path, openOptions);
        theBufferPool = bufferPool;
        theSerialiser = serialiser;

        // The header is written synchronously through a temporary pooled buffer. The finally block
        // releases it whether or not the write succeeds.
        ByteBuffer buffer = theBufferPool.provide(bufferSize);
        try {
            buffer.putInt(version.asInt());
            buffer.putLong(SystemTime.currentTimeMillis());
            FileRecordByteBufferSerialiser.writeString(buffer, serverName);
            buffer.flip();
            writeCompletely(buffer);
            // After a complete write, position equals the limit set by flip, so this is the header
            // length in bytes.
            position = buffer.position();
        }
        catch (BufferOverflowException ex) {
            IOUtils.closeQuietly(theChannel);
            throw new IOException("Buffer size too small");
        }
        catch (IOException ex) {
            IOUtils.closeQuietly(theChannel);
            throw ex;
        }
        finally {
            theBufferPool.release(buffer);
        }

        currentBatch = new Batch(bufferSize);
        LOG.debug("Writing to persistence file {}", path);
    }

    @Override
    public void write(FileRecord record) throws IOException {
        waitForFuture(writeAsync(record));
    }

    /**
     * An IOException cause is rethrown as itself. Any other cause is wrapped.
     */
    private static void waitForFuture(Future<?> result) throws IOException {
        try {
            result.get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                IOException ioe = (IOException) cause;
                DiffusionInterruptedException.ioException(ioe);
                throw ioe;
            }
            throw new IOException(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> writeAsync(final FileRecord record) {
        // After close, new writes get a failed future rather than an exception.
        if (currentBatch == null) {
            return CompletableFutures.failedFuture(new ClosedChannelException());
        }
        // Every record in a batch shares one future, so completion means the whole batch reached
        // the channel.
        return currentBatch.put(record);
    }

    @Override
    public synchronized long currentFileSize() {
        // Counts bytes serialised into batches, including bytes not yet written to disk.
        return position;
    }

    private void writeCompletely(final ByteBuffer buffer) throws IOException {
        // FileChannel.write may write fewer bytes than remain, so loop until the buffer is
        // drained.
        while (buffer.hasRemaining()) {
            theChannel.write(buffer);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            final CompletableFuture<Void> closeResult;
            // Only the batch hand-off is locked. Waiting happens outside the lock because
            // writeToDisk needs the same monitor to finish the batch.
            synchronized (this) {
                if (currentBatch == null) {
                    // The finally block still runs. Closing an already closed channel has no
                    // effect.
                    return;
                }
                closeResult = currentBatch.close();
            }

            try {
                closeResult.get(CLOSE_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
            catch (ExecutionException e) {
                throw new IOException(e.getCause());
            }
            catch (TimeoutException e) {
                throw new IOException("Failed to flush pending writes within " + CLOSE_TIMEOUT + " milliseconds");
            }
        }
        finally {
            // The channel is closed even after a timeout, so a batch still pending then fails its
            // write.
            theChannel.close();
        }
    }

    /**
     * old is in write mode. flip exposes the bytes written so far, and larger is left in write
     * mode positioned after them.
     */
    private ByteBuffer growBuffer(
            final ByteBuffer old,
            FileRecord record
            ) {
        final ByteBuffer larger = theBufferPool.provide(largerSize(old.capacity(), record));
        old.flip();
        larger.put(old);
        theBufferPool.release(old);
        return larger;
    }

    /**
     * For an update record the size comes from its data length, so a single grow usually fits it.
     * For example, old 1024 and record length 5000 gives 7500. Other records grow 1.5 times.
     */
    private static int largerSize(int oldBufferSize, FileRecord record) {
        if (record instanceof UpdateTopicRecord) {
            final int recordLength =
                FileRecordByteBufferDeserialiser.getRecordLength(((UpdateTopicRecord) record).getData().length());
            return expandedSize(Math.max(oldBufferSize, recordLength));
        }
        else {
            return expandedSize(oldBufferSize);
        }
    }

    private static int expandedSize(int original) {
        return original + (original >> 1);
    }

    /**
     * The {@link Batch} of IO operations to be performed using a single ByteBuffer.
     *
     * Records are appended to the buffer of the batch before the buffer is written
     * out to disk.
     * <p>
     * When a batch is taken for writing to disk, a new {@link Batch} replaces it
     * unless the writer has been closed. Records are serialised into the buffer on
     * the calling thread, not on the executor.
     */
    private final class Batch {

        @GuardedBy("FileRecordWriterImpl.this")
        private ByteBuffer buffer;

        private final CompletableFuture<Void> future = new CompletableFuture<>();

        /**
         * Constructor.
         *
         * @param bufferSize Size of the batched ByteBuffer, will be grown later if necessary.
         */
        Batch(int bufferSize) {
            buffer = theBufferPool.provide(bufferSize);
        }

        /**
         * Close this batch to prepare for serialisation.
         *
         * @return {@code Future} to notify completion of this batch
         */
        CompletableFuture<Void> close() {
            // Clearing currentBatch stops writeToDisk from creating a replacement batch. put only
            // schedules a write for the first record, so an empty batch needs one scheduled here
            // to complete its future.
            currentBatch = null;
            if (buffer.position() == 0) {
                /*
                 * If there are no pending write operations in this batch then the I/O will
                 * have to be scheduled immediately.
                 */
                executor.execute(this::writeToDisk);
            }
            return future;
        }

        /**
         * The {@code FileRecord} to be appended to the ByteBuffer.
         *
         * @return {@code Future} to notify completion of this write operation
         */
        CompletableFuture<Void> put(FileRecord record) {

            // writeToDisk swaps out the batch under the writer lock before writing, so put never
            // sees a completed batch.
            assert !future.isDone();

            final int before = buffer.position();

            // The serialiser returns false when the record does not fit. Grow and retry until it
            // does.
            while (!theSerialiser.write(buffer, record)) {
                /*
                 * Here, if the data-buffer reaches its capacity, the size is increased appropriately to
                 * encompass the very large, or many very large, incoming objects.
                 */
                buffer = growBuffer(buffer, record);
            }

            position += buffer.position() - before;

            // Later records join this batch until the executor runs the write, which is what
            // batches them.
            if (before == 0) {
                /* First record in this batch, so schedule the write to disk. */
                executor.execute(this::writeToDisk);
            }

            return future;
        }

        /**
         * Write the ByteBuffer out to disk.
         */
        private void writeToDisk() {
            try {
                try {
                    // The channel lock serialises disk writes between batches. The lock order is
                    // channel then writer, and close() takes only the writer lock.
                    synchronized (theChannel) {
                        synchronized (FileRecordWriterImpl.this) {
                            if (currentBatch != null) {
                                // The replacement keeps this capacity, so a grown buffer size
                                // carries into the next batch.
                                currentBatch = new Batch(buffer.capacity());
                            }
                        }
                        buffer.flip();
                        writeCompletely(buffer);
                    }
                }
                finally {
                    // Released on success and on failure alike. Nothing may use this buffer
                    // afterwards.
                    theBufferPool.release(buffer);
                }
                future.complete(null);
            }
            catch (IOException e) {
                // A failed write fails the futures of every record in this batch. Later batches
                // still run.
                future.completeExceptionally(e);
                DiffusionInterruptedException.ioException(e);
            }
        }
    }
}
