/*
 * Writes the raw bytes of a topic value to a new file in a "dumps" directory under the persistence
 * directory, so a value that could not be handled can be examined later. Before each write the
 * directory is pruned of files older than a week, but only once it holds more than 50 files. When
 * there is no persistence directory, or creating or writing the file fails, the bytes go to the
 * warning log as hex instead.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Implementation of {@link FileDiagnosticLogger}.
 *
 */
public final class FileDiagnosticLoggerImpl implements FileDiagnosticLogger {

    private static final Logger LOG = I18nLogger.getLogger(FileDiagnosticLoggerImpl.class);

    /**
     * Resolved once at construction; when it is null no file is ever written and every dump goes
     * to the log as hex.
     */
    private final Path persistenceDirectoryPath;

    /**
     * Constructor.
     *
     * @param directories the directories
     */
    public FileDiagnosticLoggerImpl(Directories directories) {
        this.persistenceDirectoryPath = directories.resolvePersistenceDirectory();
    }

    @Override
    public void dumpTopicValue(String topicPath, IBytes value) {
        // A null or zero-length value has nothing to dump, so only a warning naming the topic is
        // logged.
        if (value == null || value.length() == 0) {
            LOG.warn("INVALID_TOPIC_VALUE_NULL", topicPath);
            return;
        }

        if (persistenceDirectoryPath != null) {
            try {
                // Creates the dumps directory and any missing parents; a directory that already
                // exists is not an error.
                final Path directory =
                        Files.createDirectories(persistenceDirectoryPath.resolve("dumps"));

                // Pruning failures are logged and swallowed inside this call, so they never stop
                // the dump itself.
                tryTidyingDumpDirectory(directory);

                // escape the topic path
                final String topicPathEscaped = topicPath.replace("/", "_")
                    .replaceAll("[^a-zA-Z0-9_]", "");
                // Slashes become underscores, then everything but letters, digits and underscores
                // is dropped, and the result is cut to 32 characters as the file prefix; for
                // example "a/b-c" becomes "a_bc". createTempFile adds a unique part, so repeated
                // dumps of one topic do not overwrite each other.
                final Path target = Files.createTempFile(
                        directory,
                        topicPathEscaped.substring(0, Math.min(topicPathEscaped.length(), 32)),
                        ".dump");

                Files.write(target, value.toByteArrayInternal());
                LOG.info("INVALID_TOPIC_VALUE_DUMPED", topicPath, target);
                // Returning here means the hex fallback below runs only when no file was written.
                return;
            }
            catch (IOException e) {
                LOG.error("INVALID_TOPIC_VALUE_DUMP_FAILED", topicPath, e);
            }
        }
        // Fallback reached when the directory is unknown or an IOException occurred; the builder
        // is sized for two characters per byte.
        if (LOG.isWarnEnabled()) {
            StringBuilder hex = new StringBuilder(value.length() * 2);
            byte[] bytes = value.toByteArrayInternal();
            StringUtils.appendHex(hex, bytes, 0, bytes.length);
            LOG.warn(hex.toString());
        }
    }

    private static void tryTidyingDumpDirectory(Path directory) {
            try {
                tidyOldFiles(directory);
            }
            catch (@SuppressWarnings("unused") IOException | SecurityException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unable to tidy dumps directory {} : {}", directory, e.getMessage());
                }
            }
        }

    /**
     * When there are more than 50 files, delete those older than 7 days.
     */
    private static void tidyOldFiles(Path directory) throws IOException {
        long numFiles;
        // Depth 1 lists only direct entries; walk also yields the directory itself, which the
        // regular-file filter drops.
        try (Stream<Path> files = Files.walk(directory, 1)) {
            numFiles = files.filter(Files::isRegularFile).count();
        }

        // With 50 or fewer files nothing is deleted, whatever their age; above 50, only files last
        // modified more than 7 days ago are removed, so the count may stay above 50.
        if (numFiles <= 50L) {
            return;
        }

        Instant oneWeekAgo = Instant.now().minus(7L, ChronoUnit.DAYS);

        try (Stream<Path> files = Files.walk(directory, 1)) {
            files
                .filter(Files::isRegularFile)
                .filter(path -> {
                    try {
                        // A file whose modification time cannot be read is kept and a warning
                        // logged, so one bad entry does not end the pass.
                        return Files.getLastModifiedTime(path).toInstant().isBefore(oneWeekAgo);
                    }
                    catch (@SuppressWarnings("unused") IOException e) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Failed to get file details for {} - unable to delete : {}",
                                path, e.getMessage());
                        }
                        return false;
                    }
                }).forEach(file -> {
                    try {
                        // Each deletion fails on its own; a failure is logged and the remaining
                        // files are still processed.
                        Files.delete(file);
                    }
                    catch (@SuppressWarnings("unused") IOException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Failed to delete file {} ; {}", file, e.getMessage());
                    }
                }
            });
        }
    }
}
