package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.io.Closeable;
import java.io.IOException;

/**
 * File reader for reading a single persistence file.
 *
 * @param <R> the type of {@link FileRecord}s being read
 */
public interface FileRecordReader<R extends FileRecord> extends Closeable {

    /**
     * @return the version of the persistence file
     */
    FileVersion getFileVersion();

    /**
     * @return the time stamp for the persistence file
     */
    long getTimeStamp();

    /**
     * @return the name of the server that wrote the persistence file
     */
    String getServerName();

    /**
     * @return the next available record, otherwise {@code null}
     * @throws IOException if there is an error reading the next record
     */
    R readNext() throws IOException;

}
