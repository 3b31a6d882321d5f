package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.file.Path;

import net.jcip.annotations.Immutable;

/**
 * Factory methods for creating {@link FileRecordReader} instances for reading {@link FileRecord} data from
 * persistence files.
 *
 * @param <R> the type of record
 */
@Immutable
final class FileRecordReaderFactoryImpl<R extends FileRecord> implements FileRecordReaderFactory<R> {
    /**
     * Every reader from this factory uses this one buffer size, fixed at construction. Through
     * FileRecordFactoriesImpl's default it is capped at the file size.
     */
    private final int theBufferSize;
    private final DirectByteBufferPool theBufferPool;
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;
    private final InternalTopicSpecificationFactory topicFactory;

    /**
     * Constructor.
     *
     * @param bufferSize the size of the file read buffer
     * @param bufferPool the buffer pool
     * @param serialisedObjectSerialiser the serialised object serialiser
     * @param topicFactory the topic specification factory
     */
    FileRecordReaderFactoryImpl(
            int bufferSize, DirectByteBufferPool bufferPool, SerialisedObjectSerialiser serialisedObjectSerialiser,
            InternalTopicSpecificationFactory topicFactory) {
        this.theBufferSize = bufferSize;
        this.theBufferPool = bufferPool;
        this.theSerialisedObjectSerialiser = serialisedObjectSerialiser;
        this.topicFactory = topicFactory;
    }

    @Override
    public FileRecordReader<R> createFileReader(PersistenceFile file) throws IOException {
        // Reading a PersistenceFile is the same as reading its path.
        return createFileReader(file.getPath());
    }

    @Override
    public FileRecordReader<R> createFileReader(Path path) throws IOException {
        // A new reader is created on every call. It is Closeable, so the caller must close it.
        return new FileRecordReaderImpl<>(path, theBufferSize, theBufferPool, theSerialisedObjectSerialiser, topicFactory);
    }
}
