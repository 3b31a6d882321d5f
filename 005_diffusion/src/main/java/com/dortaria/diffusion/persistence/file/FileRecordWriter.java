package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletionStage;

/**
 * Provides the means to write records to a file.
 *
 * @see FileRecordWriterFactory
 */
public interface FileRecordWriter extends Closeable {

    /**
     * Writes a single {@link FileRecord} to the file.
     * This blocks until the operation completes successfully (or not).
     */
    void write(FileRecord record) throws IOException;

    /**
     * Return current file size.
     * @return number of bytes written to file
     */
    long currentFileSize();

    /**
     * Writes a single {@link FileRecord} to the file.
     * This will not block waiting for the file write to complete and instead will return a {@link CompletionStage}
     * allowing the caller to be notified on completion.
     * <br>
     * @return a {@code CompletionStage} which completes when the file write completes
     */
    CompletionStage<?> writeAsync(FileRecord record);

    /**
     * @see Closeable#close()
     */
    @Override
    void close() throws IOException;
}
