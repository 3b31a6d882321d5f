/*
 * Manages the active and archive subdirectories under the usage directory. Writers create files in
 * active, and closed files are moved to archive under the same name. At start,
 * recoverActiveDirectory sorts leftover active files with UsageFileValidator: valid files are
 * archived, files with no lines or only a header are deleted, and files whose header or footer
 * fails are archived with the invalid suffix. Failures to move, delete or list files are logged
 * and otherwise ignored, while a failure to create the directories stops startup.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.FatalStartException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

@ThreadSafe
final class UsageFilesImpl implements UsageFiles {

    private static final Logger LOG = I18nLogger.getLogger(UsageFilesImpl.class);

    private final Path theActiveDirectory;
    private final Path theArchiveDirectory;

    UsageFilesImpl(Directories directories) {
        final Path usageDirectory = directories.resolveUsageDirectory();

        theActiveDirectory = usageDirectory.resolve(ACTIVE_DIRECTORY);
        theArchiveDirectory = usageDirectory.resolve(ARCHIVE_DIRECTORY);

        try {
            // Both directories are created in the constructor, so an unusable usage directory
            // surfaces as a FatalStartException before any writer exists.
            Files.createDirectories(theActiveDirectory);
            Files.createDirectories(theArchiveDirectory);
        } catch (IOException ex) {
            throw new FatalStartException("Unable to create usage directories", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void recoverActiveDirectory() {
        listFiles(theActiveDirectory).forEach(path -> {
            final Path fileName = path.getFileName();
            try {
                // false means the file holds no lines or only a header, so no records are lost by
                // deleting it.
                if (UsageFileValidator.validate(path)) {
                    archiveFile(path, theArchiveDirectory.resolve(fileName));
                } else {
                    deleteEmptyActiveFile(path);
                }
            } catch (IOException ex) {
                LOG.warn("USAGE_FILE_INVALID", fileName);
                // The suffix keeps a corrupt file apart from good archives: for example, x.ndjson
                // becomes x.ndjson_Invalid.
                archiveFile(path, theArchiveDirectory.resolve(fileName + INVALID_FILE_SUFFIX));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized UsageFileWriter createActiveFileWriter(
        String fileName) throws IOException {
        return new UsageFileWriterImpl(theActiveDirectory, fileName, SWITCH_SIZE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void archiveActiveFile(UsageFileWriter fileWriter) {
        archiveFile(fileWriter.getPath(), theArchiveDirectory.resolve(fileWriter.getFileName()));
    }

    private static void archiveFile(Path source, Path target) {
        try {
            // ATOMIC_MOVE makes the file appear in archive whole. If the move cannot be done
            // atomically, Files.move throws, and the file stays where it was with a warning.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("USAGE_FILE_ARCHIVE_FAILED", source.getFileName(), ex);
            }
        }
    }

    private static void deleteEmptyActiveFile(Path path) {
        try {
            Files.delete(path);
        } catch (IOException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("USAGE_FILE_DELETE_EMPTY_FAILED", path.getFileName(), ex);
            }
        }
    }

    /**
     * Only regular files are returned, so subdirectories of active are left alone. A listing error
     * yields an empty list, which makes recovery do nothing.
     */
    static List<Path> listFiles(Path directory) {
        try (Stream<Path> stream = Files.list(directory)) {
            return stream
                .filter(file -> Files.isRegularFile(file))
                .collect(Collectors.toList());
        } catch (IOException ex) {
            LOG.warn("USAGE_FILES_LIST_FAILED", ex);
            return Collections.emptyList();
        }
    }
}
