package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Interface for diagnostics logging.
 *
 */
public interface FileDiagnosticLogger {

    /**
     * Dumps the given value to the file system.
     *
     * @param path the topic path
     * @param value the value to dump
     */
    void dumpTopicValue(String path, IBytes value);
}
