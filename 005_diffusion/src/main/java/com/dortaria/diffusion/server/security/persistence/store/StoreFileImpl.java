/*
 * Manages one store file in the persistence directory together with a backup file next to it whose
 * name is "Backup" followed by the store file's name. read first moves both files over from the
 * etc directory if they are only found there, refuses to go on while a backup exists, and
 * otherwise parses the file. replace moves the file to the backup, writes the new content and then
 * deletes the backup, putting it back if the write fails; a leftover backup therefore marks an
 * unfinished rewrite. append writes at the end of the file and truncates back to the old length on
 * failure. Both writing methods skip the file when it cannot be created or written.
 */
package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.persistence.dsl.DSLWriterException;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Represents a store on the file system.
 */
@ThreadSafe
public final class StoreFileImpl implements StoreFile {
    private static final Logger LOG = I18nLogger.getLogger(StoreFileImpl.class);

    private final BootstrapConfig theBootstrapConfig;
    private final String theFileName;
    private final Path theFilePath;
    private final Path theBackupPath;
    /**
     * Set when the read-only warning is logged and cleared once the file is writable again, so
     * each read-only spell gives one warning and its end gives one info message.
     */
    private volatile boolean wasReadOnly = false;

    /**
     * Constructor.
     */
    public StoreFileImpl(BootstrapConfig bootstrapConfig, Directories directories, String fileName) {
        this.theBootstrapConfig = bootstrapConfig;
        Path persistenceDir = directories.resolvePersistenceDirectory();
        this.theFileName = fileName;
        this.theFilePath = persistenceDir.resolve(theFileName);
        // For a file name of "a.store" the backup is "Backupa.store" in the same directory.
        this.theBackupPath = persistenceDir.resolve(backupFileName(theFileName));
    }

    @Override
    public <M> Optional<M> read(Parser<M> parser) {
        moveFilesFromEtc();
        // A backup only survives a replace that did not finish, so reading stops here rather than
        // pick between the two files.
        if (Files.exists(theBackupPath)) {
            LOG.error("SECURITY_STORE_FILE_RECOVERY_REQUIRED", theFileName, theBackupPath);
            throw new StoreException(
                theBackupPath + " exists: recovery required");
        }
        // A missing file gives empty, and the caller then starts with an empty model.
        if (Files.notExists(theFilePath)) {
            LOG.warn("STORE_NOT_FOUND", theFileName);
            return Optional.empty();
        }
        try (final BufferedReader reader =
                Files.newBufferedReader(theFilePath, CharsetUtils.UTF8)) {
            // An IOException thrown by the parser is also logged and becomes a StoreException.
            return Optional.of(parser.parse(reader));
        } catch (final IOException ex) {
            LOG.error("SECURITY_STORE_READ_FAILURE", theFileName, ex);
            throw new StoreException("Error reading " + theFilePath, ex);
        }
    }

    private void moveFilesFromEtc() {
        final Path etc = theBootstrapConfig.getEtcDirectory();
        moveIfExists(etc.resolve(theFileName), theFilePath);
        moveIfExists(etc.resolve(backupFileName(theFileName)), theBackupPath);
    }

    private static void moveIfExists(Path source, Path destination) {
        // Moves a file only if it is missing from the persistence directory, so an existing file
        // there is never overwritten.
        if (Files.notExists(destination) && Files.exists(source)) {
            try {
                Files.move(source, destination);
            } catch (IOException e) {
                throw new StoreException("Unable to move " + source + " to " + destination, e);
            }
        }
    }

    /**
     * If warnings are enabled and the store file is not already flagged as
     * read only, logs a warning and flags it as read only.
     */
    private void logReadOnly() {
        // The flag is only set when the warning is actually logged.
        if (!wasReadOnly && LOG.isWarnEnabled()) {
            LOG.warn("SECURITY_STORE_READ_ONLY", theFilePath);
            wasReadOnly = true;
        }
    }

    private boolean tryCreateStoreFile() {
        try {
            // Creating the empty file is the permission test; if it fails, the store counts as
            // read-only.
            Files.createFile(theFilePath.toAbsolutePath());
            return true;
        } catch (IOException | SecurityException e) {
            logReadOnly();
            return false;
        }
    }

    private boolean tryWriteStoreFile() {
        // A directory at the file path is an error rather than a read-only case.
        if (theFilePath.toFile().isDirectory()) {
            throw new StoreException("The store file is a directory, unable to write.");
        }
        try {
            if (!Files.isWritable(theFilePath.toAbsolutePath())) {
                logReadOnly();
                return false;
            }

            // The store file was previously read only. Log a message
            // that it's now writable, and clear the flag.
            if (wasReadOnly) {
                LOG.info("SECURITY_STORE_WRITABLE", theFilePath);
                wasReadOnly = false;
            }
            return true;
        } catch (SecurityException e) {
            logReadOnly();
            return false;
        }
    }

    /**
     * Does the current user have permission to modify/update the persistent store?
     *
     * @return true if the persistent store is not read only.
     */
    private boolean hasWritePermission() {
        if (!Files.exists(theFilePath.toAbsolutePath())) {
            return tryCreateStoreFile();
        } else {
            return tryWriteStoreFile();
        }
    }

    @Override
    public void replace(CommandScript serialiser, UnaryOperator<Appendable> tap) throws StoreException {
        if (hasWritePermission()) {
            try {
                // Without REPLACE_EXISTING this move fails if a backup is already present, so an
                // earlier backup is never overwritten.
                Files.move(theFilePath, theBackupPath);
            } catch (IOException ex) {
                throw new StoreException("Unable to backup store file " + theFilePath, ex);
            }
            try (BufferedWriter writer =
                     Files.newBufferedWriter(theFilePath, CharsetUtils.UTF8)) {
                serialiser.serialiseToAppendable(tap.apply(writer));
                // Closing before deleting the backup flushes all content to the file first; the
                // second close done by try-with-resources has no further effect.
                writer.close();
                Files.delete(theBackupPath);
            } catch (IOException | DSLWriterException e) {
                try {
                    // Puts the old content back over the partly written file; if that also fails,
                    // the backup stays and the next read refuses to load.
                    Files.move(
                        theBackupPath, theFilePath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    LOG.error("SECURITY_STORE_FILE_RECOVERY_ERROR", theFileName, ex);
                }
                throw new StoreException("Failed to write store "
                    + theFilePath, e);
            }
        } else {
            // With no write permission the serialiser still runs, into a NullAppendable, so a tap
            // still sees the output while the file is left unchanged and no exception is thrown.
            serialiser.serialiseToAppendable(tap.apply(NullAppendable.INSTANCE));
        }
    }

    @Override
    public void append(String content) throws StoreException {
        // With no write permission the content is not written and no exception is thrown.
        if (hasWritePermission()) {
            try (final SeekableByteChannel channel =
                    Files.newByteChannel(theFilePath, StandardOpenOption.APPEND)) {
                // In APPEND mode this is the current end of the file; for a 200-byte file a write
                // that fails partway is truncated back to 200 bytes.
                final long position = channel.position();
                // The writer is flushed rather than closed, so the channel stays open for a
                // truncate; the outer block closes the channel.
                final BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                        Channels.newOutputStream(channel), CharsetUtils.UTF8));
                try {
                    writer.write(content);
                    writer.flush();
                } catch (IOException e) {
                    channel.truncate(position);
                    throw e;
                }
            } catch (IOException | DSLWriterException e) {
                throw new StoreException("Failed to write store "
                    + theFilePath, e);
            }
        }
    }

    private static String backupFileName(String fileName) {
        return "Backup" + fileName;
    }

    @Override
    public String toString() {
        // Returns the bare file name, which stores include in their log and error messages.
        return theFileName;
    }

    /**
     * Represents a method that needs some variant of BiConsumer, which throws
     * an IOException.
     */
    @FunctionalInterface
    private interface BackupOp {
        /**
         * Performs an operation with the given arguments. May produce a side
         * effect, throws an IOException.
         *
         * @param p0 input argument.
         * @param p1 input argument.
         * @exception IOException the checked exception thrown.
         */
        void perform(Path p0, Path p1) throws IOException;
    }
}
