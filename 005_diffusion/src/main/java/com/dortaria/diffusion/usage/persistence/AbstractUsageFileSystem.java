package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.usage.json.ObjectToJsonStringMapper;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract {@link UsageFileSystem}.
 */
@ThreadSafe
abstract class AbstractUsageFileSystem implements UsageFileSystem {

    private static final Logger LOG = I18nLogger.getLogger(AbstractUsageFileSystem.class);

    private final UsageFiles theUsageFiles;

    /* Date time formatter */
    private static final DateTimeFormatter FORMATTER =
        DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

    private final ObjectToJsonStringMapper theObjectToStringMapper;

    @GuardedBy("this")
    private String theInstanceIdentifier;

    @GuardedBy("this")
    private long theInstanceStartTime;

    @GuardedBy("this")
    private UsageFileWriter theActiveFileWriter;

    /* Whether the file system is running and snapshots are being written */
    @GuardedBy("this")
    private final AtomicBoolean thisIsRunning = new AtomicBoolean(false);

    /* Number of files (active and closed) created by this instance. */
    @GuardedBy("this")
    private final AtomicInteger theFileNumber = new AtomicInteger(0);

    /**
     * Constructor.
     *
     * @param directories               the directories
     * @param objectToStringMapper      the object to JSON string mapper
     */
    protected AbstractUsageFileSystem(
        Directories directories,
        ObjectToJsonStringMapper objectToStringMapper) {
        this(new UsageFilesImpl(directories), objectToStringMapper);
    }

    /**
     * Constructor.
     *
     * @param usageFiles        access to the physical files
     * @param objectToStringMapper      the object to JSON string mapper
     */
    protected AbstractUsageFileSystem(
        UsageFiles usageFiles,
        ObjectToJsonStringMapper objectToStringMapper) {
        theUsageFiles = usageFiles;
        theObjectToStringMapper = objectToStringMapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void setInstanceIdentifier(String instanceIdentifier) {
        theInstanceIdentifier = instanceIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setInstanceStartTime(long instanceStartTime) {
        theInstanceStartTime = instanceStartTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void start() {
        // Only the first call while stopped does anything; repeated start calls leave the running
        // file system unchanged until stop.
        if (thisIsRunning.compareAndSet(false, true)) {
            synchronized (this) {
                // The identifier must be set before start, because it goes into both the file name
                // and the header.
                assert theInstanceIdentifier != null;

                // Recovery must run before the new file is created. A file holding only its header
                // fails validation and would be deleted as empty.
                theUsageFiles.recoverActiveDirectory();

                try {
                    createActiveFile();
                } catch (IOException ex) {
                    // Failing to open the first usage file aborts server start-up.
                    throw new FatalStartException("Unable to create usage file", ex);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final CompletableFuture<Void> write(UsageSnapshot snapshot) {
        return doWrite(snapshot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stop() {
        // Only a running instance closes its file, so repeated stop calls do nothing.
        if (thisIsRunning.compareAndSet(true, false)) {
            synchronized (this) {
                try {
                    closeActiveFile();
                } catch (IOException ex) {
                    // A close failure is logged rather than thrown, and the file system still ends
                    // up stopped.
                    LOG.error("USAGE_FILE_SYSTEM_CLOSE_FAILURE", ex);
                }
            }
        }
    }

    @GuardedBy("caller")
    protected final synchronized CompletableFuture<Void> writeToFile(Object record) {
        // Writes made while stopped are dropped and reported as successfully completed.
        if (thisIsRunning.get()) {
            try {
                if (theActiveFileWriter == null) {
                    // A previous switch could not open the next file, so it is opened now.
                    createActiveFile();
                }
                // The writer returns true once the record bytes exceed its switch size. The record
                // just written is then the last one in the old file.
                if (theActiveFileWriter.write(theObjectToStringMapper.apply(record))) {

                    switchActiveFile();
                }
            } catch (IOException ex) {
                // I/O failures are reported through the returned future rather than thrown.
                return CompletableFutures.failedFuture(ex);
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Writes the snapshot to the output.
     *
     * @param snapshot the snapshot to write
     * @return the future
     */
    protected CompletableFuture<Void> doWrite(UsageSnapshot snapshot) {
        // Subclasses override this to send the snapshot to other destinations before writing it to
        // file.
        return writeToFile(new UsageSnapshotUsageRecord(snapshot));
    }

    @GuardedBy("caller")
    private void createActiveFile() throws IOException {
        // Names have one-second resolution, in the form yyyy_MM_dd_HH_mm_ss_<identifier>.ndjson.
        final String fileName = generateFileName();
        theActiveFileWriter = theUsageFiles.createActiveFileWriter(fileName);
        try {
            // The file number rises by one for every file started, including one whose header
            // write then fails.
            theActiveFileWriter.writeHeader(
                theObjectToStringMapper.apply(new UsageHeaderUsageRecord(new UsageHeader(
                    UsageFiles.FILE_VERSION,
                    fileName,
                    theInstanceIdentifier,
                    theInstanceStartTime,
                    theFileNumber.incrementAndGet()))));
        } catch (IOException ex) {
            // A file whose header could not be written is removed, so that it is not left in the
            // active directory.
            theActiveFileWriter.delete();
            theActiveFileWriter = null;
            throw ex;
        }
        LOG.info("USAGE_FILE_CREATED", fileName);
    }

    private String generateFileName() {
        return LocalDateTime.now().format(FORMATTER) + "_"
            + theInstanceIdentifier + ".ndjson";
    }

    @GuardedBy("caller")
    private void switchActiveFile() throws IOException {
        // The old file is finished and archived before the next one is opened; the file number
        // goes up by one.
        closeActiveFile();
        createActiveFile();
    }

    @GuardedBy("caller")
    private void closeActiveFile() throws IOException {
        if (theActiveFileWriter == null) {
            // No file is open after a failed switch, so there is nothing to close.
            return;
        }
        // The count covers record lines only; the header is not included.
        final int count = theActiveFileWriter.getCount();
        // A file with no records is deleted rather than archived, so archived files always hold at
        // least one record.
        if (count == 0) {
            theActiveFileWriter.delete();
            theActiveFileWriter = null;
        } else {
            // The footer carries the record count and CRC32, which the validator checks when
            // recovering a file.
            theActiveFileWriter.close(
                theObjectToStringMapper.apply(new UsageFooterUsageRecord(new UsageFooter(
                    count,
                    theActiveFileWriter.getChecksum()))));

            // The file is moved only after the footer is written and the stream is closed.
            theUsageFiles.archiveActiveFile(theActiveFileWriter);
            LOG.info("USAGE_FILE_ARCHIVED", theActiveFileWriter);

            theActiveFileWriter = null;
        }
    }

    /**
     * Get the file name (without directory) of the current active file.
     *
     * @return the active file name
     */
    final synchronized String getCurrentActiveFileName() {
        return theActiveFileWriter.getFileName();
    }

    /**
     * Get the current "file number" of the active file.
     *
     * @return the active file number
     */
    final int getFileNumber() {
        return theFileNumber.get();
    }
}
