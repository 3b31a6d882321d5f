package com.dortaria.diffusion.persistence.file;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Factory for creating FileRecordWriters.
 */
public interface FileRecordWriterFactory {

    /**
     * Create a file writer for the given path.
     * <br>
     * The file must not already exist.
     *
     * @param path The path of the file to write to
     * @return FileRecordWriter instance
     * @throws IOException in the event of any I/O error, or if the path already exists
     */
    FileRecordWriter createFileWriter(Path path) throws IOException;

    /**
     * Create a file writer for the given path that will be used for the writing of updates only.
     * <br>
     * The file must not already exist.
     *
     * @param path The path of the file to write to
     * @return FileRecordWriter instance
     * @throws IOException in the event of any I/O error, or if the path already exists
     */
    FileRecordWriter createAsyncFileWriter(Path path) throws IOException;
}
