package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.nio.file.Path;

/**
 * Factories of file reader and writers for use with {@link PersistenceFileStore}.
 *
 */
public interface FileRecordFactories {

    /**
     * Persistence file size property.
     */
    String FILE_SIZE_PROPERTY = "diffusion.persistence.file.size";

    /**
     * Read buffer size property.
     */
    String READ_BUFFER_SIZE_PROPERTY = "diffusion.persistence.read.buffer.size";

    /**
     * @return the persistence directory as a {@link Path}
     */
    Path getPersistenceDirectoryPath();

    /**
     * Creates a {@link FileRecordReader} factory for reading files containing the specified record type.
     *
     * @param persistenceType the expected type of {@link FileRecord}s in the file
     * @param bufferSize the size of the read buffer in bytes
     * @return a file reader factory
     * @param <R> the type of records
     */
    <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> persistenceType, int bufferSize);

    /**
     * Creates a {@link FileRecordReader} factory for reading files containing the specified record type.
     *
     * @param persistenceType the expected type of {@link FileRecord}s in the file
     * @return a file reader factory
     * @param <R> the type of records
     */
    <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> persistenceType);

    /**
     * Creates a {@link FileRecordWriter} factory.
     *
     * @return a file writer factory
     */
    FileRecordWriterFactory createFileWriterFactory();

    /**
     * @return the default file size
     */
    int getDefaultFileSize();

    /**
     * @return the default read buffer size
     */
    int getDefaultReadBufferSize();

}
