package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferDeserialiser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link FileRecordReader}.
 *
 * @param <R> The type of FileRecord
 */
@NotThreadSafe
public final class FileRecordReaderImpl<R extends FileRecord> implements FileRecordReader<R> {

    private final Path thePath;
    private final FileChannel theChannel;
    private final DirectByteBufferPool theBufferPool;
    private final FileRecordByteBufferDeserialiser theDeserialiser;
    private final FileVersion theFileVersion;
    private final long theTimeStamp;
    private final String theServerName;

    private ByteBuffer theBuffer;

    private final boolean isEmptyFile;

    /**
     * Constructor.
     *
     * @param path The file path to read from
     * @param initialBufferSize The buffer size
     * @param bufferPool The buffer pool
     * @param serialisedObjectSerialiser The serialiser for serialised objects
     * @param topicFactory The factory to create internal topic specifications
     * @throws IOException if the file can't be opened
     */
    public FileRecordReaderImpl(
            Path path,
            int initialBufferSize,
            DirectByteBufferPool bufferPool,
            SerialisedObjectSerialiser serialisedObjectSerialiser,
            InternalTopicSpecificationFactory topicFactory)
            throws IOException {
        thePath = path;
        theChannel = FileChannel.open(path);
        theBufferPool = bufferPool;
        // The buffer comes from the pool and must go back on every path. The header catch blocks
        // below and close() are the places that release it.
        theBuffer = bufferPool.provide(initialBufferSize);

        try {
            int bytesRead = theChannel.read(theBuffer);
            // FileChannel.read returns -1 at end of file. A file with no bytes is treated as
            // empty: current version, zero timestamp, empty server name. readNext then always
            // returns null.
            if (bytesRead < 1) {
                isEmptyFile = true;
                theFileVersion = FileVersion.CURRENT_VERSION;
                theTimeStamp = 0L;
                theServerName = "";
            }
            else {
                // Switch the buffer to reading before parsing the header: version int, timestamp
                // long, server name.
                theBuffer.flip();
                theFileVersion = FileVersion.fromInt(theBuffer.getInt());
                // Values outside VERSION_1..CURRENT_VERSION map to UNKNOWN_VERSION and are
                // rejected.
                if (theFileVersion == FileVersion.UNKNOWN_VERSION) {
                    throw new IOException("Unrecognised file version");
                }
                theTimeStamp = theBuffer.getLong();
                theServerName = AbstractByteBufferDeserialiser.readString(theBuffer);
                isEmptyFile = false;
            }
        }
        catch (IOException ex) {
            bufferPool.release(theBuffer);
            theChannel.close();
            throw new IOException("Error reading file header details in " + thePath, ex);
        }
        catch (BufferUnderflowException ex) {
            bufferPool.release(theBuffer);
            theChannel.close();
            throw new IOException("Truncated file : " + thePath);
        }

        // Built only after the header, because record decoding depends on the file version.
        theDeserialiser = new FileRecordByteBufferDeserialiser(theFileVersion, serialisedObjectSerialiser, topicFactory);
    }

    @Override
    public FileVersion getFileVersion() {
        return theFileVersion;
    }

    @Override
    public long getTimeStamp() {
        return theTimeStamp;
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R readNext() throws IOException {

        if (isEmptyFile) {
            return null;
        }

        try {
            return (R) readRecordFromBuffer();
        }
        catch (IOException ex) {
            // Any read failure closes the reader, so later calls fail with "Reader closed".
            close();
            throw ex;
        }
    }

    private FileRecord readRecordFromBuffer() throws IOException {

        ByteBuffer buffer = theBuffer;

        if (buffer == null) {
            throw new IOException("Reader closed for " + thePath);
        }

        // The buffer is fully consumed, so refill it from the start. End of file on a record
        // boundary is the normal end and returns null.
        if (!buffer.hasRemaining()) {
            buffer.clear();
            if (theChannel.read(buffer) < 1) {
                return null;
            }
            buffer.flip();
        }

        final int startPos = buffer.position();

        /* theDeserialiser will read directly from buffer */
        final ByteBufferDeserialiser.Deserialised<FileRecord> dRecord = theDeserialiser.read(buffer);

        switch (dRecord.getResult()) {
        case SUCCESS:
            return dRecord.getValue();

        // If the record started part way in, compact moves its partial bytes to the front to make
        // room for more. If it already starts at 0, the buffer holds nothing but this record and
        // must grow.
        case INSUFFICIENT_DATA:
            if (startPos > 0) {
                /* some might have been consumed - reclaim space */
                buffer.position(startPos);
                buffer.compact();
            }
            else {
                /* buffer holds only part of the record so it must be extended */
                buffer = extendBuffer(buffer);
            }

            // After compact or extend the buffer is in write mode, so the read appends after the
            // kept bytes. The recursive call then retries the same record.
            if (theChannel.read(buffer) < 1) {
                /* incomplete record at end of file */
                throw new IOException("End of file reached before complete record read in " + thePath);
            }
            buffer.flip();
            return readRecordFromBuffer();

        case UNRECOGNISED:
            /* problem with id byte = start of record ,must be corrupted here */
            throw new IOException("Invalid record id " + buffer.get(startPos) + " in file " + thePath.getFileName());

        default:
            /* unexpected exception unrelated to data */
            throw new IOException("File read error : " + dRecord + " in " + thePath);
        }
    }

    /**
     * In rare cases a very large record will not fit into the buffer.
     * Create a new buffer the size of which will encompass the new data
     *
     * @param buffer Existing readBuffer
     * @return the new {@code ByteBuffer}
     */
    private ByteBuffer extendBuffer(ByteBuffer buffer) throws IOException {
        // If capacity already covers the declared length, more space would not help: the record is
        // cut short by end of file.
        final int dataRecordLength = FileRecordByteBufferDeserialiser.getRecordLength(buffer);
        if (buffer.capacity() >= dataRecordLength) {
            throw new IOException("End of file reached before complete update record read in " + thePath);
        }
        // For example, capacity 1024 and record length 2000 gives 3000.
        int newBufferSize = expandedSize(Math.max(buffer.capacity(), dataRecordLength));
        ByteBuffer newBuffer = theBufferPool.provide(newBufferSize);
        // Copies from 0 to the current limit, leaving the new buffer in write mode after the
        // copied bytes. theBuffer is replaced so close() releases the new buffer.
        buffer.position(0);
        newBuffer.put(buffer);

        theBufferPool.release(buffer);
        theBuffer = newBuffer;
        return newBuffer;
    }

    @Override
    public void close() throws IOException {
        // A null buffer marks the reader closed, so repeated close() calls release it only once.
        final ByteBuffer buffer = theBuffer;
        if (buffer != null) {
            theBufferPool.release(buffer);
            theBuffer = null;
        }
        theChannel.close();
    }

    private static int expandedSize(int original) {
        return original + (original >> 1);
    }

}
