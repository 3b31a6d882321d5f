/*
 * Collects, for each event type, a count and a total processing time over a time-bounded recording
 * window. When the window ends it writes them to the logger as a CSV-style report. start opens or
 * extends the window and recordEvent adds to the totals; endIfFinished or end writes the report
 * and clears the statistics.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.ClassLocator;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

@MultiplexerOnly
final class EventRecorder {
    private static final Logger LOG = I18nLogger.getLogger(EventRecorder.class);
    private final Logger logger;
    private final ClassLocator classLocator = new ClassLocator();
    /**
     * Keyed by event description; each array holds the count, then the total time. The TreeMap
     * keeps the report sorted by description.
     */
    private final Map<String, long[]> recording = new TreeMap<>();
    private long recordingStart;
    /**
     * -1 means not recording; any non-negative value is the end time.
     */
    private long recordingEnd = -1;

    EventRecorder() {
        this(LOG);
    }
    EventRecorder(Logger logger) {
        this.logger = logger;
    }

    void start(long now, long duration) {
        long end = now + duration;
        Instant endInstant = Instant.ofEpochMilli(end);
        // Extending a running recording keeps its start time and the statistics gathered so far;
        // only the end moves.
        if (isRecording()) {
            logger.info("MULTIPLEXER_EVENT_DIAGNOSTICS_DURATION_CHANGED", endInstant, duration);
        } else {
            recordingStart = now;
            logger.info("MULTIPLEXER_EVENT_DIAGNOSTICS_START", endInstant, duration);
        }
        recordingEnd = end;
    }

    void endIfFinished(long now) {
        // Also true when not recording, because the end is -1, but end then does nothing.
        if (now > recordingEnd) {
            end(now);
        }
    }

    void end(long now) {
        if (isRecording()) {
            if (logger.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder(recording.size() * 100);
                recording.forEach((description, statistics) -> {
                    long count = statistics[0];
                    long totalTime = statistics[1];
                    // The count is at least 1, because recordEvent creates and increments an entry
                    // together. For example, times 300 and 500 give the line
                    // description,2,800,400.
                    long averageTime = totalTime / count;
                    sb.append(description)
                            .append(',').append(count)
                            .append(',').append(totalTime)
                            .append(',').append(averageTime).append('\n');
                });
                logger.info("MULTIPLEXER_EVENT_DIAGNOSTICS_REPORT", now - recordingStart, sb);
            }
            // Statistics are cleared even when info logging is off.
            recording.clear();
            recordingEnd = -1;
        }
    }

    boolean isRecording() {
        return recordingEnd >= 0;
    }

    void recordEvent(MultiplexerEvent<?> event, long time) {
        String description = classLocator.describe(event);
        long[] statistics = recording.computeIfAbsent(description, d -> new long[2]);
        statistics[0]++;
        statistics[1] += time;
        if (logger.isDebugEnabled()) {
            logger.debug("{} {} ns", description, time);
        }
    }
}
