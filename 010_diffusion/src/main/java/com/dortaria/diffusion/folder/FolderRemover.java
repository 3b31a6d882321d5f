package com.dortaria.diffusion.folder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for physical removal of the file.
 */
public final class FolderRemover {
    private static final Logger LOG = LoggerFactory.getLogger(FolderRemover.class);

    /**
     * A single shared visitor with no state. Files are deleted as they are visited, and each
     * directory only after its contents (in postVisitDirectory), because a non-empty directory
     * cannot be deleted.
     */
    private static final SimpleFileVisitor<Path> FILE_VISITOR = new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult postVisitDirectory(
            final Path dir,
            final IOException ex) throws IOException {
            if (ex == null) {
                Files.delete(dir);
            } else {
                // An error while iterating aborts the whole walk. The directory is kept, and
                // entries already deleted stay deleted.
                throw new IOException("Failed to iterate over the directory", ex);
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(final Path file,
                                 final BasicFileAttributes attrs)
            throws IOException {
            // A failed delete throws and stops the walk at this file.
            Files.delete(file);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Removing file: {}", file.toString());
            }
            return FileVisitResult.CONTINUE;
        }
    };

    /**
     * Disallow construction of utility stateless class.
     */
    private FolderRemover() {
    }

    /**
     * Removes the file, or the directory and all files inside it. Does not
     * follow symbolic links.
     *
     * @param filePath file or directory to remove
     *
     * @throws IOException in case of file access error.
     */
    public static void remove(final Path filePath) throws IOException {
        // A path that does not exist is a no-op. A symbolic link counts as existing even if its
        // target does not. Because walkFileTree does not follow links by default, the link itself
        // is removed and its target is left alone.
        if (Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
            Files.walkFileTree(filePath, FILE_VISITOR);
        }
    }
}
