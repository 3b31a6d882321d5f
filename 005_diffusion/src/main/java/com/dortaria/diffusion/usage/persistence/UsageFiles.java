package com.dortaria.diffusion.usage.persistence;

import java.io.IOException;

/**
 * Files being written live in the active directory, finished ones in the archive directory.
 * SWITCH_SIZE is 10 << 20, which is 10485760 bytes of records.
 */
public interface UsageFiles {

    /**
     * The version of the file format.
     */
    int FILE_VERSION = 1;

    /**
     * Over this size, the active log file is switched to the archive directory.
     */
    int SWITCH_SIZE = 10 << 20;

    /**
     * The active file directory name.
     */
    String ACTIVE_DIRECTORY = "active";

    /**
     * The archive file directory name.
     */
    String ARCHIVE_DIRECTORY = "archive";

    /**
     * Suffix on archive file when corrupted.
     */
    String INVALID_FILE_SUFFIX = "_Invalid";

    /**
     * Move any valid files in the active directory to the archive directory and delete
     * any empty active files.
     */
    void recoverActiveDirectory();

    /**
     * Create a new active file writer.
     *
     * @param fileName the file name
     * @return the file writer
     */
    UsageFileWriter createActiveFileWriter(
        String fileName) throws IOException;

    /**
     * The file is archived.
     *
     * @param fileWriter the file writer
     */
    void archiveActiveFile(UsageFileWriter fileWriter);

}
