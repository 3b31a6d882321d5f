package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Factory for creating file readers.
 *
 * @param <R> the type of record
 */
public interface FileRecordReaderFactory<R extends FileRecord> {

    /**
     * Creates a file reader for the specified {@link PersistenceFile}.
     *
     * @param file the persistence file to be read
     * @return a file reader
     * @throws IOException if there is an error opening the reader
     */
    FileRecordReader<R> createFileReader(PersistenceFile file) throws IOException;

    /**
     * Creates a file reader for the specified path.
     *
     * @param path the path to a persistence file to be read
     * @return a file reader
     * @throws IOException if there is an error opening the reader
     */
    FileRecordReader<R> createFileReader(Path path) throws IOException;

}
