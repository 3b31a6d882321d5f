/*
 * Keeps a directory of persistence files in which records are appended to a single active file.
 * Once that file grows past the size limit, it is renamed to an uncompacted file and replaced by
 * one at the next sequence. Compaction streams the newest compacted file plus every later file
 * through a compacter into one new compacted file, then deletes the inputs. The constructor fixes
 * the store id and starting sequence from what is on disk; restore must then be called once, and
 * only after it do appends roll files and compact do work. Restore and compaction share
 * theFilesLock, while appends, file switching and close use the object monitor, so compaction does
 * not hold up writes.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.PersistenceRestorerFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.restore.PersistenceRestorerImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a persistence file set.
 * <p>
 * Manages the lifecycle of the persistence file set.
 * <p>
 * The maximum file size allowed by this implementation is 2GiB.
 *
 */
@ThreadSafe
public final class PersistenceFileStoreImpl implements PersistenceFileStore {

    /* package */ static final String TEMPORARY_DIRECTORY_NAME = "tmp";

    /* package */ static final String RECOVERY_DIRECTORY_NAME = "recovery";

    private static final Logger LOG = I18nLogger.getLogger(PersistenceFileStoreImpl.class);

    private final Path theStorePath;
    private final int theStoreId;
    /**
     * Sequence of the first active file created by this instance, one past the highest sequence
     * found at startup.
     */
    private final int theServerStartSequence;
    private final Path theTempPath;
    private final ListenerSupport<PersistenceFileStoreListener> theListeners =
        new COWListListenerSupport<>();

    private final FileRecordWriterFactory theWriterFactory;
    private final FileRecordReaderFactory<PersistenceRecord> theReaderFactory;
    /**
     * Serialises restore and compaction with each other, separately from the object monitor that
     * guards the active file.
     */
    private final ReentrantLock theFilesLock = new ReentrantLock();
    private final PersistenceRestorerFactory theRestorerFactory;
    private final PersistenceCompacterFactory theCompacterFactory;

    @GuardedBy("this") private PersistenceFile theActiveFile = null;
    /**
     * Null once closed; isClosed reports that, and appendAsync then drops records.
     */
    @GuardedBy("this") private FileRecordWriter theActiveFileWriter;
    /**
     * Set when restore finishes, whether or not it succeeded; until then appendAsync never rolls
     * files and compact does nothing.
     */
    @GuardedBy("theFilesLock") private boolean thisIsRestored =  false;
    private final ReadinessConditions readiness;
    /**
     * Compared with the writer's currentFileSize after each append to decide when to roll.
     */
    private final int fileSizeLimit;

    /**
     * Constructor for active persistence store used in server.
     *
     * @param fileFactories
     *            the factories to use to open files.
     * @param compacterFactory
     *            factory for creating file compacters.
     * @param readiness
     *            the readiness conditions.
     * @throws PersistenceException
     *            if the persistence file set cannot be started.
     */
    public PersistenceFileStoreImpl(FileRecordFactories fileFactories,
        PersistenceCompacterFactory compacterFactory,
        ReadinessConditions readiness) throws PersistenceException {
        // Uses PersistenceRestorerImpl as the restorer for file recovery.
        this(fileFactories, PersistenceRestorerImpl::new, compacterFactory, readiness);
    }

    /**
     * Constructor allowing the restorer factory to be supplied.
     *
     * @param fileFactories
     *            the factories to use to open files.
     * @param restorerFactory
     *            factory for creating restorers.
     * @param compacterFactory
     *            factory for creating file compacters.
     * @param readiness
     *            the readiness conditions.
     * @throws PersistenceException
     *            if the persistence file set cannot be started.
     */
    /* package */ PersistenceFileStoreImpl(FileRecordFactories fileFactories,
        PersistenceRestorerFactory restorerFactory,
        PersistenceCompacterFactory compacterFactory,
        ReadinessConditions readiness) throws PersistenceException {
        theRestorerFactory = restorerFactory;
        this.readiness = readiness;
        theStorePath = fileFactories.getPersistenceDirectoryPath();
        theTempPath = theStorePath.resolve(TEMPORARY_DIRECTORY_NAME);
        try {
            // Temporary files left by an earlier run are deleted; subdirectories are kept.
            if (Files.exists(theTempPath)) {
                removeTemporaryFiles();
            }
            else {
                Files.createDirectories(theTempPath);
            }
        }
        catch (IOException ex) {
            throw new PersistenceException("Unable to create temporary files directory " + theTempPath, ex);
        }
        theWriterFactory = fileFactories.createFileWriterFactory();
        theReaderFactory = fileFactories.createFileReaderFactory(PersistenceRecord.class);
        theCompacterFactory = compacterFactory;
        try {
            final List<PersistenceFile> allFiles = getPersistenceFiles(theStorePath);
            if (allFiles.isEmpty()) {
                // An empty directory starts both the store id and the sequence at 1.
                theServerStartSequence = 1;
                theStoreId = 1;
            }
            else {
                final PersistenceFile lastFile = allFiles.get(allFiles.size() - 1);
                // For example, if the newest file has sequence 7 and store id 3, this run uses
                // store id 4 and opens its active file at sequence 8.
                theStoreId = lastFile.getStoreId() + 1;

                if (lastFile.getState() == PersistenceFile.State.ACTIVE) {
                    // The previous active file becomes an uncompacted file
                    final PersistenceFile uncompactedFile =
                        newStoreFile(lastFile.getSequence(), PersistenceFile.State.UNCOMPACTED);
                    // newStoreFile applies the new store id, so an active file with sequence 7 and
                    // store id 3 is renamed to an uncompacted file with sequence 7 and store id 4.
                    atomicMove(lastFile, uncompactedFile);
                }

                theServerStartSequence = lastFile.getSequence() + 1;
            }
            // The active file is opened here, so appends are accepted before restore, though they
            // do not roll files yet.
            createActiveFile(newStoreFile(theServerStartSequence, PersistenceFile.State.ACTIVE));
        }
        catch (IOException ex) {
            throw new PersistenceException("Unable to start persistence store", ex);
        }
        fileSizeLimit = fileFactories.getDefaultFileSize();
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Persistence store created for {} with file size = {}, read buffer size = {}",
                theStorePath,
                fileSizeLimit,
                fileFactories.getDefaultReadBufferSize());
        }
    }

    @Override
    public int getStoreId() {
        return theStoreId;
    }

    @Override
    public void addListener(PersistenceFileStoreListener listener) {
        theListeners.add(listener);
    }

    @Override
    public void removeListener(PersistenceFileStoreListener listener) {
        theListeners.remove(listener);
    }

    @Override
    public void restore(final TopicServices topicServices) {
        theFilesLock.lock();
        try {
            // A second call fails, since thisIsRestored stays set even after a failed restore.
            if (thisIsRestored) {
                throw new IllegalStateException("Persistence file restore called when already restored");
            }
            LOG.info("PERSISTENCE_RESTORE_STARTING", theStorePath);

            try {
                // Compacting first leaves fewer files to replay; runCompaction is called directly
                // because compact would return early while thisIsRestored is still false.
                runCompaction();
            }
            catch (CompactionInterruptedException ex) {
                LOG.error("PERSISTENCE_RESTORE_INCOMPLETE", ex);

                // runCompaction's finally block has already moved the partly written compacted
                // file into the store directory, so that file is kept and every other compacted or
                // uncompacted file is moved aside.
                moveMatchingFilesToRecovery(x -> !x.equals(ex.compactedFile));
            }
            catch (PersistenceException ex) {
                LOG.error("PERSISTENCE_RESTORE_INCOMPLETE", ex);
                // Any other compaction failure moves every compacted and uncompacted file aside,
                // so the listing below finds none to replay.
                moveAllFilesToRecovery();
            }

            // The glob takes suffixes C and U only, whereas the default listing also accepts A.
            final List<PersistenceFile> allFiles = getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"
                + "[0-9]_[CU]");

            final List<PersistenceFile> filesForRestore = new ArrayList<>();

            for (final PersistenceFile file : allFiles) {
                if (file.getState() == PersistenceFile.State.COMPACTED) {
                    // The list restarts at each compacted file, so only the newest compacted file
                    // and later files are replayed: sequence 3 uncompacted, 4 compacted, and 5 and
                    // 6 uncompacted give 4, 5 and 6.
                    filesForRestore.clear();
                }
                filesForRestore.add(file);
            }

            final PersistenceRestorer restorer = theRestorerFactory.newRestorer(OperationType.FILE_RECOVERY);
            // The iterator over the chosen files is closed by try-with-resources even if the
            // restorer throws.
            try (final PersistenceFilesIterator iterator = new PersistenceFilesIterator(filesForRestore, theReaderFactory)) {
                restorer.restore(topicServices, iterator);
            }
        }
        catch (PersistenceException | IOException ex) {
            // Failures are only logged; the finally block still marks the store restored.
            LOG.error("PERSISTENCE_RESTORE_FAILED", ex);
        }
        finally {
            thisIsRestored = true;
            theFilesLock.unlock();
        }

        // Recovery completion and readiness are signalled after the lock is released, and even
        // after a failed restore.
        topicServices.onFileRecoveryComplete();
        readiness.persistedTopicsRestored().complete();
    }


    /**
     * Restore has failed. Moves the persistence files accepted by the
     * predicate to a recovery folder.
     *
     * @param filePredicate The predicate on which persistence files should be moved to recovery
     */
    private void moveMatchingFilesToRecovery(final Predicate<PersistenceFile> filePredicate) {
        try {
            final List<PersistenceFile> files =
                getPersistenceFiles(
                    theStorePath,
                    "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"
                    + "[0-9][0-9]_[CU]").stream().filter(filePredicate).collect(Collectors.toList());

            final Path recoveryPath = theStorePath.resolve(RECOVERY_DIRECTORY_NAME);
            // createDirectories succeeds if the recovery directory already exists.
            Files.createDirectories(recoveryPath);

            for (final PersistenceFile file : files) {
                //move to recovery
                final PersistenceFile recoveryFile = file.changeRoot(recoveryPath);
                // changeRoot keeps the file name, so each file keeps its sequence, store id and
                // state in the recovery directory.
                atomicMove(file, recoveryFile);
                LOG.info("Moved " + file.getFileName() + " to recovery.");
            }
            LOG.warn("PERSISTENCE_RESTORE_MOVED_FILES_TO_RECOVERY", recoveryPath);
        }
        catch (IOException ex) {
            // A failed move ends the loop, leaving later files in place, and is only logged.
            LOG.error("PERSISTENCE_RESTORE_FAILED_TO_SECURE_FILES", ex);
        }

    }


    /**
     * Moves all files from the persistence directory to the recovery directory.
     */
    private void moveAllFilesToRecovery() {
        moveMatchingFilesToRecovery(x -> true);
    }

    @Override
    public void append(PersistenceRecord record) throws PersistenceException {
        try {
            // Blocks on the asynchronous write, including any file switch it triggered.
            appendAsync(record).toCompletableFuture().get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // A PersistenceException from the write is rethrown unchanged; any other cause is
            // wrapped.
            if (cause instanceof PersistenceException) {
                throw (PersistenceException) cause;
            }
            throw new PersistenceException("Unable to append record to log", e);
        }
    }

    @Override
    public synchronized CompletionStage<?> appendAsync(PersistenceRecord record) {
        final FileRecordWriter fileWriter = theActiveFileWriter;
        if (fileWriter == null) {
            // After close the record is discarded and the caller sees success.
            return CompletableFuture.completedFuture(null);
        }

        final CompletionStage<?> result = fileWriter.writeAsync(record);

        if (thisIsRestored) {
            // The size is checked after the write is queued; switchActiveFile waits for that
            // write, so it completes in the old file before the switch.
            if (fileWriter.currentFileSize() > fileSizeLimit) {
                return switchActiveFile(result);
            }
        }
        return result;
    }

    @Override
    public boolean compact() throws PersistenceException {
        theFilesLock.lock();
        try {
            if (!thisIsRestored) {
                // Before restore this reports true without compacting, which the compaction
                // service treats as a reason to run again.
                return true;
            }
            return runCompaction();
        }
        finally {
            theFilesLock.unlock();
        }
    }

    private boolean runCompaction() throws PersistenceException {
        final List<PersistenceFile> filesForCompaction;
        try {
            filesForCompaction = getFilesForCompaction();
        }
        catch (IOException ex) {
            throw new PersistenceException("Compaction failed - getting files for compaction", ex);
        }
        if (filesForCompaction.isEmpty()) {
            // With no file newer than the last compacted one, there is no work, and that is
            // reported as false.
            return false;
        }
        LOG.debug("File compaction starting");
        // The output takes the newest input's sequence: inputs 4, 5 and 6 produce a compacted file
        // with sequence 6, written first in the temporary directory.
        final int compactedFileSequence = filesForCompaction.get(filesForCompaction.size() - 1).getSequence();
        final PersistenceFile tempFile = newTempFile(compactedFileSequence, PersistenceFile.State.COMPACTED);
        final PersistenceFile compactedFile = tempFile.changeRoot(theStorePath);

        try (
            final PersistenceFilesIterator iterator = new PersistenceFilesIterator(filesForCompaction, theReaderFactory);
            final FileRecordWriter writer = theWriterFactory.createAsyncFileWriter(tempFile.getPath())) {
            try {
                theCompacterFactory
                    .newStreamingCompacter(handler(writer))
                    .compact(iterator);
            }
            catch (PersistenceException ex) {
                // Carries the output file so that restore can keep it while moving the other files
                // aside.
                throw new CompactionInterruptedException(compactedFile, ex);
            }
            finally {
                // Runs on success and on failure, so a partly written output still ends up in the
                // store directory.
                atomicMove(tempFile, compactedFile);
            }
        }
        catch (IOException ex) {
            throw new PersistenceException("Compaction failed", ex);
        }
        finally {
            // After the move the temporary file is normally gone and deleteIfExists does nothing;
            // it only removes output left behind when the move did not happen.
            deleteFile(tempFile);
        }

        // Reached only after a successful compaction; failures above throw before this point.
        cleanupOldPersistenceFiles(compactedFile);

        LOG.debug("File compaction complete");
        return true;
    }

    private static PersistenceRecordHandler handler(FileRecordWriter writer) {
        // An IOException from the writer becomes a PersistenceException, which runCompaction turns
        // into CompactionInterruptedException.
        return x -> {
            try {
                writer.write(x);
            }
            catch (IOException e) {
                throw new PersistenceException("Failed to write persistence record", e);
            }
        };
    }

    private List<PersistenceFile> getFilesForCompaction() throws IOException {
        final List<PersistenceFile> filesForCompaction = new ArrayList<>();

        // Compacted files only; the newest becomes the base for the next compaction.
        final List<PersistenceFile> compactedFiles =
            getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]" +
                "[0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[C]");

        final int lastCompactedFileSequence;

        if (!compactedFiles.isEmpty()) {
            final PersistenceFile lastCompactedFile = compactedFiles.get(compactedFiles.size() - 1);
            filesForCompaction.add(lastCompactedFile);
            lastCompactedFileSequence = lastCompactedFile.getSequence();
        }
        else {
            // Sequences are at least 1, so -1 admits every file in the filter below.
            lastCompactedFileSequence = -1;
        }

        // Every compacted or uncompacted file newer than the base is added, in sorted order.
        final List<PersistenceFile> uncompactedFiles =
            getPersistenceFiles(
                theStorePath,
                "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]" +
                "[0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CU]").stream()
                .filter(file -> file.getSequence() > lastCompactedFileSequence)
                .collect(Collectors.toList());

        if (uncompactedFiles.isEmpty()) {
            // A lone compacted file with nothing newer is not compacted again: sequence 4
            // compacted alone gives an empty list, whereas 4 compacted with 5 and 6 uncompacted
            // gives all three.
            return Collections.emptyList();
        }
        filesForCompaction.addAll(uncompactedFiles);
        return filesForCompaction;
    }

    /**
     * Cleanup the file store.
     *
     * @param compactedFile
     *            the compacted file.
     */
    private void cleanupOldPersistenceFiles(PersistenceFile compactedFile) {
        try {
            final List<PersistenceFile> allFiles = getPersistenceFiles(theStorePath);

            for (final PersistenceFile file : allFiles) {
                // Deletes every file up to the output's sequence except the output itself;
                // equality is by path, so an uncompacted file sharing sequence 6 with the
                // compacted output is deleted.
                if (file.getSequence() <= compactedFile.getSequence()
                    && !file.equals(compactedFile)) {
                    deleteFile(file);
                }
            }
        }
        catch (IOException e) {
            // Failure is only logged; the compaction is still reported as done.
            LOG.error("Failed to clean up old persistence files.");
        }
    }

    @Override
    public synchronized void close() {
        try {
            closeActiveFile();
        }
        catch (IOException ex) {
            LOG.warn("Error closing active file", ex);
        }

        removeTemporaryFiles();

        try {
            // Files.delete fails on a non-empty directory, which happens if subdirectories remain;
            // that failure is only logged.
            Files.delete(theTempPath);
        }
        catch (IOException ex) {
            LOG.warn("PERSISTENCE_TEMPORARY_DIRECTORY_NOT_DELETED", theTempPath, ex);
        }

    }

    @Override
    public synchronized boolean isClosed() {
        // Closed means the active writer is null, which closeActiveFile sets after closing it.
        return theActiveFileWriter == null;
    }

    /**
     * Gets a list of persistence files in a directory, sorted by sequence.
     *
     * @param directory
     *            the directory to search.
     * @return the list of files.
     * @throws IOException
     *             if file system access fails.
     */
    private static List<PersistenceFile> getPersistenceFiles(final Path directory)
        throws IOException {
        // Accepts suffixes C, U and A, the full set used when choosing the store id and during
        // cleanup.
        return getPersistenceFiles(
            directory,
            "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_"+
            "[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CUA]");
    }

    /**
     * Get all files in a directory matching a glob.
     *
     * @param directory
     *            the directory to search.
     * @param glob
     *            the search glob.
     * @return the list of PersistenceFiles.
     * @throws IOException
     *             if the directory cannot be searched.
     */
    private static List<PersistenceFile> getPersistenceFiles(
        final Path directory,
        final String glob) throws IOException {

        final List<PersistenceFile> files = new ArrayList<>();
        // The glob is matched against file names within this directory only.
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(directory, glob)) {
            for (final Path path : stream) {
                files.add(PersistenceFile.create(path));
            }
        }

        // Directory listing order is unspecified, so results are sorted before callers take the
        // last element as newest.
        Collections.sort(files, PersistenceFile.COMPARATOR);

        return files;
    }

    /**
     * Generate a new persistence file that uses the store id and the supplied
     * sequence and state.
     *
     * @param sequence
     *            the sequence.
     * @param state
     *            the state.
     * @return the persistence file.
     */
    private PersistenceFile newStoreFile(final int sequence, final PersistenceFile.State state) {
        // Uses this run's store id, including for files renamed from an earlier run.
        return PersistenceFile.create(theStorePath, sequence, theStoreId, state);
    }

    /**
     * Generate a new file in the temporary files folder.
     *
     * @param sequence
     *            the sequence.
     * @param state
     *            the state.
     * @return the persistence file.
     */
    private PersistenceFile newTempFile(final int sequence, final PersistenceFile.State state) {
        return PersistenceFile.create(theTempPath, sequence, theStoreId, state);
    }

    private static boolean deleteFile(PersistenceFile file) {
        try {
            // A missing file gives false; an IOException is logged and also gives false instead of
            // propagating.
            return Files.deleteIfExists(file.getPath());
        }
        catch (IOException ex) {
            LOG.warn("Unable to delete persistence file {}", file, ex);
            return false;
        }
    }


    /**
     * Initialise the next write file.
     *
     * @param pendingWrite CompletionStage for the pending write prior to file switching.
     * @return CompletionStage representing successful completion of file switching on the pending write.
     */
    private CompletionStage<?> switchActiveFile(final CompletionStage<?> pendingWrite) {

        try {
            // Called while appendAsync holds the monitor, so other appends wait until this write
            // completes. If the write failed, the switch is skipped, and because the file stays
            // over the limit, the next append tries again.
            pendingWrite.toCompletableFuture().get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            // An issue with this write, let it be handled as normal
            return pendingWrite;
        }

        // The write succeeded, now safe to try file switching
        try {
            // The writer is closed before the rename, so the file is no longer being written while
            // it moves.
            closeActiveFile();

            final PersistenceFile uncompactedFile =
                newStoreFile(theActiveFile.getSequence(), PersistenceFile.State.UNCOMPACTED);
            atomicMove(theActiveFile, uncompactedFile);

            // For example, active sequence 8 becomes uncompacted sequence 8, and sequence 9 opens
            // as the new active file; listeners receive 9.
            final int newSequence = theActiveFile.getSequence() + 1;
            final PersistenceFile newActiveFile = newStoreFile(newSequence, PersistenceFile.State.ACTIVE);
            createActiveFile(newActiveFile);
            // Listeners run on this thread while the monitor is held; the compaction service only
            // submits work or sets a flag here.
            theListeners.apply(
                PersistenceFileStoreListener::fileSwitch,
                newSequence);

            return pendingWrite;
        }
        catch (IOException e) {
            // The write itself succeeded, but the caller receives the switch failure instead.
            final CompletableFuture<Integer> fail = new CompletableFuture<>();
            fail.completeExceptionally(e);
            return fail;
        }
    }


    private void closeActiveFile() throws IOException {
        FileRecordWriter writer = theActiveFileWriter;
        // A second call does nothing once the writer is null.
        if (writer != null) {
            writer.close();
            theActiveFileWriter = null;
        }
    }


    private void createActiveFile(final PersistenceFile file) throws IOException {
        // Called only from the constructor or with the object monitor held.
        theActiveFile = file;
        theActiveFileWriter = theWriterFactory.createFileWriter(theActiveFile.getPath());
    }

    private void removeTemporaryFiles() {
        // A missing temporary directory is left alone.
        if (!Files.isDirectory(theTempPath)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(theTempPath)) {
            Iterator<Path> iterator = stream.iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                // Subdirectories are skipped, which is what later makes the directory delete in
                // close fail.
                if (!Files.isDirectory(file)) {
                    Files.delete(file);
                }
            }
        }
        catch (IOException ex) {
            // The first failed delete ends the loop and is only logged.
            LOG.warn("Error removing temporary files", ex);
        }
    }


    /**
     * Atomically move a file to a new name, falling back to a plain move if
     * atomic moves are not supported.
     */
    private static void atomicMove(PersistenceFile from, PersistenceFile to) throws IOException {
        final Path fromPath = from.getPath();
        final Path toPath = to.getPath();
        try {
            // ATOMIC_MOVE makes the file appear under its new name in a single step.
            Files.move(fromPath, toPath, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ex) {
            LOG.warn("PERSISTENCE_ATOMIC_MOVE_FAILURE", from, to);
            // The fallback move passes no REPLACE_EXISTING, so it fails if the target already
            // exists.
            Files.move(fromPath, toPath);
        }
    }

    /**
     * Carries the compaction output file so that restore can keep it while moving the other files
     * to recovery.
     */
    private static final class CompactionInterruptedException extends PersistenceException {

        private static final long serialVersionUID = -6254957901978131832L;

        private final PersistenceFile compactedFile;

        private CompactionInterruptedException(PersistenceFile compactedFile, Throwable cause) {
            super("Compacting files failed", cause);
            this.compactedFile = compactedFile;
        }

    }

}
