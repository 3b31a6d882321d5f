/*
 * Builds reader and writer factories for persistence files that share one direct byte buffer pool
 * and one serialised object serialiser. The persistence directory and the size limits are read
 * once at construction. Readers get a buffer size and the topic specification factory; writers get
 * the server name, the record serialiser and the file-write thread pool. Each create call returns
 * a new factory.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link FileRecordFactories}.
 *
 */
@Immutable
public final class FileRecordFactoriesImpl implements FileRecordFactories {

    /**
     * Default file size in bytes, used when FILE_SIZE_PROPERTY is not set.
     */
    static final int DEFAULT_FILE_SIZE = 200 * 1024 * 1024; // 200MB
    /**
     * Default read buffer size in bytes, used when READ_BUFFER_SIZE_PROPERTY is not set.
     */
    static final int DEFAULT_READ_BUFFER_SIZE = 32 * 1024; // 32KB

    private final String theServerName;
    private final DirectByteBufferPool theBufferPool;
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final Path thePersistenceDirectoryPath;
    private final int theDefaultFileSize;
    private final int theDefaultReadBufferSize;
    private final Executor fileWriteExecutor;
    private final InternalTopicSpecificationFactory topicFactory;

    /**
     * Constructor.
     *
     * @param serverConfig the server config
     * @param bufferPool the byte buffer pool
     * @param directories the directories
     * @param threadPools the server thread pools
     * @param topicFactory the topic specification factory
     * @throws PersistenceException if there is an error with the file data structures
     */
    public FileRecordFactoriesImpl(
            ServerConfig serverConfig, DirectByteBufferPool bufferPool, Directories directories,
            ServerThreadPools threadPools, InternalTopicSpecificationFactory topicFactory)
            throws PersistenceException {

        this.topicFactory = topicFactory;
        theServerName = serverConfig.getServerName();
        theBufferPool = bufferPool;
        theSerialisedObjectSerialiser = new SerialisedObjectSerialiser(new SerialisedKeySerialiser());
        // The record serialiser wraps the same serialised object serialiser that reader factories
        // receive, so writers and readers use one instance.
        theSerialiser = new FileRecordByteBufferSerialiser(theSerialisedObjectSerialiser);
        thePersistenceDirectoryPath = directories.resolvePersistenceDirectory();
        // Read from the system property once; later changes to the property have no effect on this
        // instance.
        theDefaultFileSize = ConfigurationUtils.getIntegerSystemProperty(FILE_SIZE_PROPERTY, DEFAULT_FILE_SIZE);
        // The read buffer is capped at the file size: with a read buffer property of 1 MB and a
        // file size of 512 KB, the buffer is 512 KB.
        theDefaultReadBufferSize = Math.min(
                theDefaultFileSize,
                ConfigurationUtils.getIntegerSystemProperty(READ_BUFFER_SIZE_PROPERTY, DEFAULT_READ_BUFFER_SIZE));
        // Writer factories are given the file-write thread pool as their executor.
        this.fileWriteExecutor = threadPools.getFileWriteThreadPool();
    }

    @Override
    public Path getPersistenceDirectoryPath() {
        return thePersistenceDirectoryPath;
    }

    @Override
    public <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> persistenceType) {
        // Uses the default read buffer size, already capped at the file size.
        return createFileReaderFactory(persistenceType, theDefaultReadBufferSize);
    }

    @Override
    public <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> persistenceType, int bufferSize) {
        return new FileRecordReaderFactoryImpl<>(bufferSize, theBufferPool, theSerialisedObjectSerialiser, topicFactory);
    }

    @Override
    public FileRecordWriterFactory createFileWriterFactory() {
        return new FileRecordWriterFactoryImpl(theServerName, theBufferPool, theSerialiser, fileWriteExecutor);
    }

    @Override
    public int getDefaultFileSize() {
        return theDefaultFileSize;
    }

    @Override
    public int getDefaultReadBufferSize() {
        return theDefaultReadBufferSize;
    }
}
