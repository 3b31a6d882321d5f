package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.FileRecordFactories;
import com.dortaria.diffusion.persistence.file.FileRecordWriter;
import com.dortaria.diffusion.persistence.file.FileRecordWriterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Handler for compaction failures that writes the log to a file then shuts down
 * the server as the partition is inconsistent with the rest of the cluster.
 *
 */
public final class CompactionFailureHandlerImpl implements CompactionFailureHandler {
    private static final I18nLogger LOG = I18nLogger.getLogger(CompactionFailureHandlerImpl.class);

    /**
     * The shutdown mechanism.
     */
    private final Shutdown shutdown;

    /**
     * The factory to create the file writer.
     */
    private final FileRecordWriterFactory writerFactory;

    /**
     * The directory to write partition data.
     */
    private final Path dumpDirectory;

    /**
     * Constructor.
     *
     * @param shutdown the shutdown
     * @param bootstrap the bootstrap
     * @param serverConfig the config
     * @param fileFactories the persistence record file writer factory
     */
    public CompactionFailureHandlerImpl(
            Shutdown shutdown,
            BootstrapConfig bootstrap,
            ServerConfig serverConfig,
            FileRecordFactories fileFactories) {
        // The dump directory is the server's default log directory, resolved against the Diffusion
        // home.
        this(
                shutdown,
                bootstrap.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory()),
                fileFactories.createFileWriterFactory());
    }

    /**
     * Constructor visible for test.
     *
     * @param shutdown the shutdown
     * @param dumpDirectory the directory to write partition data
     * @param fileWriterFactory the persistence record file writer factory
     */
    CompactionFailureHandlerImpl(Shutdown shutdown, Path dumpDirectory, FileRecordWriterFactory fileWriterFactory) {
        this.shutdown = shutdown;
        this.writerFactory = fileWriterFactory;
        this.dumpDirectory = dumpDirectory;
    }

    @Override
    public void handleFailure(
            int partitionId,
            List<PersistenceRecord> records,
            Exception cause,
            I18nLogger.Translation message) {

        // The error is logged first, so the cause is recorded even if the dump below fails.
        LOG.error(message, cause);

        // Write the compacted records to file.
        Path path = dumpDirectory.resolve(
                "C_" + String.format("%03d", partitionId) + "_" + SystemTime.currentTimeMillis());
        // The file name is "C_", the partition id padded to three digits, "_", then the current
        // millis. Partition 7 at millis 12345 gives "C_007_12345". Ids above 999 keep all their
        // digits.
        try (FileRecordWriter fileWriter = writerFactory.createFileWriter(path)) {
            for (PersistenceRecord record : records) {
                // Records are written in list order. The try block closes the writer on every
                // path.
                fileWriter.writeAsync(record);
            }
        } catch (IOException ex) {
            // A failed dump is only logged, and the shutdown below still goes ahead.
            LOG.error("CLUSTERING_FAILED_TO_WRITE_PARTITION_LOG_TO_FILE", path, ex);
        }

        // Shutdown this server in a new thread.
        ThreadGroup parentThreadGroup = Thread.currentThread().getThreadGroup().getParent();
        // Shutdown runs on its own thread, in the parent of the caller's thread group.
        // handleFailure therefore returns without waiting for shutdown to finish.
        Thread shutdownThread = new Thread(parentThreadGroup, "FailedToCompactLog") {
            @Override
            public void run() {
                shutdown.shutdown(message.getText(), null);
            }
        };
        // Any exception thrown by the shutdown is logged rather than lost with the thread.
        shutdownThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        shutdownThread.start();
    }
}
