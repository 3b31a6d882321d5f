package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.records.AddSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.RemoveSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.SerialisedObjectRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.threads.ServerThreadPools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Store for serialisable object types
 * and backed by a file.
 *
 * New entries are simply appended to the file. The entire file is periodically
 * compacted to remove any superseded and removed entries.
 *
 * @param <T> the type of object stored by this store
 */
@ThreadSafe
abstract class SerialisedObjectFileStoreImpl<T> implements SerialisedObjectFileStore<T> {

    private static final Logger LOG = I18nLogger.getLogger(SerialisedObjectFileStoreImpl.class);

    /* package */static final String FILE_SUFFIX = ".store";
    /* package */static final String BACKUP_SUFFIX = ".backup";

    // Create a 16K read buffer for restore
    /* package */static final int READ_BUFFER_SIZE = 16 * 1024;

    /* package */static final long COMPACTION_INTERVAL = 3600L;

    private final FileRecordWriterFactory theWriterFactory;
    private final Path theFilePath;
    private final Path theBackupPath;

    private final ScheduledExecutorService theExecutorService;

    private final PersistenceSerialiser<T> theSerialiser;
    private final SerialisedKey.Type theStoreType;

    /**
     * Current writing state.
     */
    @GuardedBy("this")
    private FileRecordWriter theCurrentWriter;
    /**
     * Current values.
     */
    @GuardedBy("this")
    private final Map<SerialisedKey, SerialisedObject> theCurrentSerialisedObjects = new LinkedHashMap<>();
    /**
     * Flag set when compaction is necessary.
     */
    @GuardedBy("this")
    private boolean thisNeedsCompaction = false;
    /**
     * Flag set when store has been closed. Writing is disabled.
     */
    @GuardedBy("this")
    private boolean thisIsClosed = false;

    /**
     * Compaction scheduled task.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theCompactFuture = null;

    /**
     * Constructor.
     *
     * @param fileName
     * @param storeType
     * @param fileFactories
     * @param threadPools
     * @param serialiser
     * @throws PersistenceException if an error occurred with initial file upgrade
     */
    SerialisedObjectFileStoreImpl(
            String fileName,
            SerialisedKey.Type storeType,
            FileRecordFactories fileFactories,
            ServerThreadPools threadPools,
            PersistenceSerialiser<T> serialiser) throws PersistenceException {
        theStoreType = storeType;
        theSerialiser = serialiser;

        // Get file paths
        final Path storePath = fileFactories.getPersistenceDirectoryPath();
        theFilePath = storePath.resolve(fileName + FILE_SUFFIX);
        theBackupPath = storePath.resolve(fileName + BACKUP_SUFFIX);

        // A leftover backup means an earlier load or compaction stopped between moving the file
        // aside and rewriting it, so startup refuses to choose between the two copies.
        if (Files.exists(theBackupPath)) {
            LOG.error("PERSISTENCE_SERIALISABLE_BACKUP_EXISTS", theFilePath, theBackupPath);
            throw new PersistenceException(
                    "Backup file " + theBackupPath + " exists - manual recovery required");
        }

        // Read current file
        loadCurrentFile(fileFactories);

        // Create writer factory
        theWriterFactory = fileFactories.createFileWriterFactory();

        // Rewrite compacted file to upgrade to current version
        try {
            // The file is always rewritten from the in-memory map, even without an upgrade, so the
            // store starts from a compacted file in the current version with theCurrentWriter open
            // for appends; the backup is deleted only after this succeeds.
            writeCurrentStateToFile();
            // Delete obsolete backup
            Files.deleteIfExists(theBackupPath);
        } catch (IOException ex) {
            logWriteFailure(ex);
            if (theCurrentWriter != null) {
                try {
                    theCurrentWriter.close();
                } catch (IOException ex2) {
                    LOG.warn("Unable to close " + theFilePath, ex2);
                }
            }
            throw new PersistenceException("Unable to write compacted " + theFilePath, ex);
        }

        theExecutorService = threadPools.getBackgroundThreadPool();
    }

    private void loadCurrentFile(FileRecordFactories fileFactories) throws PersistenceException {
        if (!Files.exists(theFilePath)) {
            return;
        }
        // Read files
        try (final FileRecordReader<SerialisedObjectRecord> reader = fileFactories
                .createFileReaderFactory(SerialisedObjectRecord.class, READ_BUFFER_SIZE)
                .createFileReader(theFilePath)) {
            final FileVersion currentFileVersion = reader.getFileVersion();
            // The upgrade decision is made once from the file header, and every add record is
            // upgraded from that version.
            final boolean upgrade = currentFileVersion.isEarlierThan(FileVersion.CURRENT_VERSION);

            SerialisedObjectRecord record = reader.readNext();
            while (record != null) {
                if (record instanceof AddSerialisedObjectRecord) {
                    SerialisedObject fileSerialisedObject = ((AddSerialisedObjectRecord) record).getSerialisedObject();
                    SerialisedObject serialisedObject = upgrade
                            ? theSerialiser.upgrade(fileSerialisedObject, currentFileVersion)
                            : fileSerialisedObject;
                    // Replay rule: a later add replaces an earlier one for the same key and keeps
                    // the key's first position in the LinkedHashMap; a remove of an absent key has
                    // no effect.
                    theCurrentSerialisedObjects.put(serialisedObject.getKey(), serialisedObject);
                } else if (record instanceof RemoveSerialisedObjectRecord) {
                    theCurrentSerialisedObjects.remove(((RemoveSerialisedObjectRecord) record).getKey());
                }

                record = reader.readNext();
            }

            // The file is moved aside only after a full read, so a read failure leaves it at its
            // original path; the constructor then writes a fresh file there.
            atomicMove(theFilePath, theBackupPath);
        } catch (IOException ex) {
            LOG.error("PERSISTENCE_SERIALISABLE_READ_FAILURE", theFilePath);
            throw new PersistenceException("Unable to read " + theFilePath, ex);
        }
    }

    /**
     * Start the store.
     */
    @Override
    public synchronized final void start() {
        if (!thisIsClosed) {
            // Fixed delay in seconds, so with 3600 the first compaction runs an hour after start
            // and then an hour after each run ends. Nothing is scheduled once stopped.
            theCompactFuture = theExecutorService.scheduleWithFixedDelay(
                    this::compact,
                    COMPACTION_INTERVAL,
                    COMPACTION_INTERVAL,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * Add an object.
     *
     * @param object
     *            to add
     */
    @Override
    public synchronized final void add(T object) {
        final SerialisedObject serialised = serialise(object);
        // Only replacing an existing key leaves a superseded record in the file; a new key is a
        // pure append and needs no compaction.
        if (theCurrentSerialisedObjects.put(serialised.getKey(), serialised) != null) {
            thisNeedsCompaction = true;
        }
        // The map is updated before the append, so if the write fails, the compaction in
        // recoverFromWriteFailure still writes this object.
        writeRecord(new AddSerialisedObjectRecord(serialised));
    }

    /**
     * Serialise an object.
     *
     * @param object
     *            to serialise
     * @return the serialised value
     */
    protected final SerialisedObject serialise(T object) {
        return theSerialiser.serialise(object);
    }

    /**
     * Remove an object.
     *
     * @param name
     *            to remove
     */
    @Override
    public synchronized final void remove(String name) {
        final SerialisedKey key = new SerialisedKey(theStoreType, name);
        // A remove for an absent key still appends a record but does not flag compaction.
        if (theCurrentSerialisedObjects.remove(key) != null) {
            thisNeedsCompaction = true;
        }
        writeRecord(new RemoveSerialisedObjectRecord(key));
    }

    /**
     * Write a record.
     *
     * @param record
     *            to write
     */
    private void writeRecord(SerialisedObjectRecord record) {
        // After stop, records are dropped but the in-memory map still changes.
        if (!thisIsClosed) {
            try {
                theCurrentWriter.write(record);
            } catch (IOException ex) {
                // Write failures are not passed to the caller; recovery rewrites the whole file
                // from the map instead.
                recoverFromWriteFailure();
            }
        }
    }

    private void recoverFromWriteFailure() {
        // Open a new file and immediately compact the file with only current values
        thisNeedsCompaction = true;
        try {
            // Runs on the caller's thread; the store lock is already held and is reentrant.
            compact();
        } catch (UncheckedIOException ex) {
            logWriteFailure(ex);
            // The writer is now in an indeterminate state so close the store
            stop();
        }
    }

    /**
     * Restore previously stored objects.
     *
     * @param consumer
     *            to receive values.
     */
    @Override
    public synchronized final void restore(Consumer<T> consumer) {
        // Restore objects and mark an objects that are unusable for
        // removal/compaction
        final Iterator<Map.Entry<SerialisedKey, SerialisedObject>> iterator = theCurrentSerialisedObjects
                .entrySet()
                .iterator();
        while (iterator.hasNext()) {
            final Map.Entry<SerialisedKey, SerialisedObject> entry = iterator.next();
            final SerialisedObject serialised = entry.getValue();
            try {
                // Only SerialisedObjectException is handled; any other exception from the consumer
                // ends the restore.
                consumer.accept(theSerialiser.deserialise(serialised));
            } catch (SerialisedObjectException ex) {
                // Unable to restore this object so remove it
                iterator.remove();
                writeRecord(new RemoveSerialisedObjectRecord(entry.getKey()));
                thisNeedsCompaction = true;
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", serialised, ex);
            }

        }
    }

    /**
     * Returns the objects currently in the store.
     *
     * @return the set of objects.
     */
    @Override
    public synchronized List<SerialisedObject> getObjectsSnapshot() {
        // The copy is made under the lock so callers can iterate it without holding the store
        // lock.
        return new ArrayList<>(theCurrentSerialisedObjects.values());
    }

    /**
     * Compact the persistence file.
     * <p>
     * This will re-write the current set of values to the file.
     * <p>
     * This is called by the compaction task.
     */
    /* package */synchronized final void compact() {
        // Called both by the scheduled task and by write recovery, always under this lock.
        if (thisNeedsCompaction && !thisIsClosed) {
            // Close the current file
            try {
                // The writer is closed before the move so the file is complete and no longer held
                // open.
                theCurrentWriter.close();
            } catch (IOException ex) {
                LOG.warn("PERSISTENCE_SERIALISABLE_COMPACTION_WARNING", theFilePath, ex);
                // Unchecked so it can leave compact; in the scheduled task a thrown exception
                // suppresses all later runs of that task.
                throw new UncheckedIOException(ex);
            }

            // Move current file to backup
            try {
                atomicMove(theFilePath, theBackupPath);
            } catch (IOException ex) {
                LOG.warn("PERSISTENCE_SERIALISABLE_COMPACTION_WARNING", theFilePath, ex);
                throw new UncheckedIOException(ex);
            }

            // Write current state to the file
            writeCompacted();

            // Delete obsolete backup
            try {
                // The new file now holds every current value, so the backup is redundant.
                Files.deleteIfExists(theBackupPath);
            } catch (IOException ex) {
                // TODO probably not a serious issue - should it be an error?
                LOG.error("Unable to delete backup file " + theBackupPath, ex);
            }

            // Reset the flag
            thisNeedsCompaction = false;
        }
    }

    private void writeCompacted() throws UncheckedIOException {
        // Now write only current values to the file
        try {
            writeCurrentStateToFile();
        } catch (IOException ex) {
            // Compaction has failed.
            // Ensure backup is left in place to be recovered at next restart.
            LOG.error("PERSISTENCE_SERIALISABLE_COMPACTION_ERROR", theFilePath, theBackupPath, ex);
            try {
                // The partial writer is closed and the backup is left as the complete copy; the
                // constructor will refuse to start until it is dealt with.
                theCurrentWriter.close();
            } catch (IOException ex2) {
                LOG.warn("Unable to close " + theFilePath, ex2);
            }
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Replaces theCurrentWriter, so any previous writer must already be closed. Values are written
     * in map order, and an empty map writes no records.
     */
    private void writeCurrentStateToFile() throws IOException {
        // Create a new writer
        theCurrentWriter = theWriterFactory.createFileWriter(theFilePath);
        for (SerialisedObject serialised : theCurrentSerialisedObjects.values()) {
            theCurrentWriter.write(new AddSerialisedObjectRecord(serialised));
        }
    }

    /**
     * Stop the store.
     */
    @Override
    public synchronized final void stop() {
        if (!thisIsClosed) {
            // Stop any background tasks - but don't possibly interrupt currently running task
            if (theCompactFuture != null) {
                // cancel(false) lets a running compaction finish; because compact holds this lock,
                // stop waits for it anyway.
                theCompactFuture.cancel(false);
                theCompactFuture = null;
            }
            try {
                theCurrentWriter.close();
            } catch (IOException ex) {
                LOG.warn("Error closing store file " + theFilePath, ex);
            }
            // Set even when close failed so later writes and compactions are skipped.
            thisIsClosed = true;
        }
    }

    private void logWriteFailure(Exception ex) {
        LOG.error("PERSISTENCE_SERIALISABLE_WRITE_FAILURE", theFilePath, theBackupPath, ex);
    }

    /**
     * Rename file helper.
     * <p>
     * Attempt to use Java atomic move operation and fall back to normal move if it fails.
     *
     * @param from current path
     * @param to target path
     * @throws IOException if an error occurred
     */
    private static void atomicMove(Path from, Path to) throws IOException {
        // With ATOMIC_MOVE it is implementation-specific whether an existing target is replaced,
        // so an existing file here is refused rather than overwritten.
        if (Files.exists(to)) {
            throw new FileAlreadyExistsException(to.toString());
        }
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // log and use normal rename
            LOG.warn("PERSISTENCE_ATOMIC_MOVE_FAILURE", from, to);
            // The plain move without REPLACE_EXISTING also fails if the target exists, but it is
            // not guaranteed to be atomic.
            Files.move(from, to);
        }
    }

}
