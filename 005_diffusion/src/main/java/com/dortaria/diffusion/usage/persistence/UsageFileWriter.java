package com.dortaria.diffusion.usage.persistence;

import java.io.IOException;
import java.nio.file.Path;

/**
 * One active usage file: a header line, record lines and a footer line. The count and checksum
 * cover record lines only.
 */
interface UsageFileWriter {

    String getFileName();

    Path getPath();

    /**
     * The number of lines added with write; the header is not counted.
     */
    int getCount();

    /**
     * The CRC32 of the bytes of the record lines, without line separators.
     */
    long getChecksum();

    void writeHeader(String headerLine) throws IOException;

    /**
     * Add a line and return if the file should be switched.
     *
     * @param line the line
     * @return <code>true</code> the active file should be switched
     * @throws IOException if an error occurs
     */
    boolean write(String line) throws IOException;

    /**
     * Attempts to delete the file.
     */
    void delete();

    /**
     * Close the file.
     *
     * @param footerLine the footer line
     * @throws IOException on I/O error.
     */
    void close(String footerLine) throws IOException;
}
