/*
 * Writes a multiplexer's sessions, topic selections, topics and subscriptions as four CSV files
 * into a new directory under the server log directory. It returns a summary of the record counts,
 * or the exception text if writing fails. The public overload names the directory by the current
 * time and delegates to the package-private one, which accepts any output directory. Session and
 * selection files are filled by one state call, then topic and subscription files by another.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.csv.CsvReportWriter;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicSelectionsFields;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.time.SystemTime;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Create diagnostics report to the filesystem in CSV format.
 *
 */
@Immutable
public final class MultiplexerDiagnosticsCsv implements MultiplexerDiagnostics {

    private static final Logger LOG = I18nLogger.getLogger(MultiplexerDiagnosticsCsv.class);
    /**
     * The Diffusion home resolved against the configured default log directory; every report
     * directory is resolved against this path.
     */
    private final Path logDirectory;

    /**
     * Create multiplexer diagnostics.
     * @param bootstrapConfig configuration of diffusion home.
     * @param serverConfig configuration of the server diagnostic directory. This is likely the same as the log
     *                     directory.
     */
    public MultiplexerDiagnosticsCsv(BootstrapConfig bootstrapConfig, ServerConfig serverConfig) {
        this.logDirectory = bootstrapConfig.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory());
    }

    @Override
    public String createReport(ServerMultiplexerStateImpl state, boolean completeSessionUnregistration) {
        // The millisecond timestamp keeps successive reports apart; the path is relative, so it
        // ends up under the log directory.
        Path outputDirectory = Paths.get("multiplexer-diagnostics-" + SystemTime.currentTimeMillis());
        return createReport(state, outputDirectory, completeSessionUnregistration);
    }

    String createReport(ServerMultiplexerStateImpl state, Path outputDirectory, boolean completeSessionUnregistration) {
        // When requested, pending unregistrations are flushed on the state before any data is read
        // from it.
        if (completeSessionUnregistration) {
            state.flushUnregistrations();
        }

        // Following Path.resolve, an absolute outputDirectory is used as it is, in place of the
        // log directory.
        Path directory = logDirectory.resolve(outputDirectory);

        LOG.info("MULTIPLEXER_DIAGNOSTICS_START_REPORT", directory);

        String multiplexerName = state.getMultiplexerName();
        // File names are prefixed with the multiplexer name; for example, a multiplexer named mx
        // gives mx-sessions.csv.
        Path sessionsPath = directory.resolve(multiplexerName + "-sessions.csv");
        Path selectionsPath = directory.resolve(multiplexerName + "-topic-selections.csv");
        Path topicsPath = directory.resolve(multiplexerName + "-topics.csv");
        Path subscriptionsPath = directory.resolve(multiplexerName + "-subscriptions.csv");

        // Declared outside the try blocks so the record counts can still be read for the summary
        // after the writers close. The catch block returns, so these are always assigned by the
        // time the summary is built.
        final RecordReport<SessionFields> sessionReport;
        final RecordReport<TopicSelectionsFields> selectionsReport;
        final RecordReport<TopicFields> topicReport;
        final RecordReport<SubscriptionFields> subscriptionReport;

        try {
            Files.createDirectories(directory);
            // CREATE_NEW throws an IOException if the file already exists, so a report never
            // overwrites an earlier one; that failure is logged and its text is returned.
            try (
                    Writer sessionWriter = Files.newBufferedWriter(
                            sessionsPath,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE
                    );
                    Writer selectionsWriter = Files.newBufferedWriter(
                            selectionsPath,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE
                    )
            ) {
                sessionReport = new RecordReport<>(SessionFields.class, new CsvReportWriter(sessionWriter));
                selectionsReport = new RecordReport<>(TopicSelectionsFields.class, new CsvReportWriter(selectionsWriter));
                state.reportSessions(sessionReport, selectionsReport);
            }

            // The topic files are opened only after the session writers have closed; if this pair
            // fails, the session files stay on disk.
            try (
                    Writer topicWriter = Files.newBufferedWriter(
                            topicsPath,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE
                    );
                    Writer subscriptionWriter = Files.newBufferedWriter(
                            subscriptionsPath,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE
                    )
            ) {
                topicReport = new RecordReport<>(TopicFields.class, new CsvReportWriter(topicWriter));
                subscriptionReport = new RecordReport<>(SubscriptionFields.class, new CsvReportWriter(subscriptionWriter));
                state.reportTopics(topicReport, subscriptionReport);
            }
        } catch (IOException e) {
            LOG.error("MULTIPLEXER_DIAGNOSTICS_FAILURE", directory, e);
            // The caller receives the exception text in place of a summary, and the IOException
            // does not propagate.
            return e.toString();
        }

        LOG.info("MULTIPLEXER_DIAGNOSTICS_END_REPORT", directory);

        // Each count is taken from its report object, which counts the records the state wrote to
        // it.
        return String.format(
                "Created report for multiplexer '%s' in directory %s%n" +
                        "   %d topics; %d topic selections; %d sessions; %d subscriptions",
                multiplexerName,
                directory,
                topicReport.getRecordCount(),
                selectionsReport.getRecordCount(),
                sessionReport.getRecordCount(),
                subscriptionReport.getRecordCount()
        );
    }
}
