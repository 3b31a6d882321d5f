/*
 * Adds a counting appender to the Log4j root logger when SLF4J is backed by Log4j. The appender
 * counts unmarked events from loggers under com.hazelcast, by level, in a LogStatistics counter
 * with code Hazelcast. A property change listener on the logger context adds the appender again
 * whenever a property changes, such as when the configuration is replaced. Dispose removes both
 * the listener and the appender.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.logs.i18n.LogCounter;
import org.picocontainer.Disposable;

import java.beans.PropertyChangeListener;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.slf4j.LoggerFactory;

/**
 * Interceptor to capture messages that are not logged via an i18n logger.
 */
public final class NonI18nLogMetricInterceptor implements Disposable {

    private final NonI18nLogMetricAppender appender;

    private volatile PropertyChangeListener propertyChangeListener;

    /**
     * Constructor.
     *
     * @param logStatistics called to set up logging.
     */
    public NonI18nLogMetricInterceptor(LogStatistics logStatistics) {
        // The counter is made even when the appender is never attached, but its metrics are only
        // registered on a first increment.
        this.appender = new NonI18nLogMetricAppender(logStatistics);

        if ("Log4jLoggerFactory".equals(LoggerFactory.getILoggerFactory().getClass().getSimpleName())) {
            //  The appender is only added when Log4j is the SLF4J backend.
            startInternal();
        }
    }

    /* package */ void startInternal() {
        final LoggerContext context = LoggerContext.getContext(false);
        // The appender is started before being attached, so it is ready for the first event routed
        // to it.
        appender.start();
        updateRootLogger(context);
        propertyChangeListener = evt -> {
            // Events whose old and new values are the same object are skipped.
            if (evt.getOldValue() != evt.getNewValue()) {
                updateRootLogger(context);
            }
        };
        context.addPropertyChangeListener(propertyChangeListener);
    }

    private void updateRootLogger(LoggerContext context) {
        //  The appender only does some counting.
        context.getConfiguration().getRootLogger().addAppender(appender, Level.INFO, null);
        context.updateLoggers();
    }

    @Override
    public void dispose() {
        PropertyChangeListener pcl = propertyChangeListener;
        // The listener is only set by startInternal, so without Log4j there is nothing to undo.
        if (pcl != null) {
            final LoggerContext context = LoggerContext.getContext(false);
            context.removePropertyChangeListener(pcl);
            context.getRootLogger().removeAppender(appender);
            appender.stop();
        }
    }

    private static final class NonI18nLogMetricAppender extends AbstractAppender {

        private final LogCounter hazelcastCounter;

        /* package */ NonI18nLogMetricAppender(LogStatistics logStatistics) {
            super(NonI18nLogMetricAppender.class.getSimpleName(), null, null, true, Property.EMPTY_ARRAY);
            this.hazelcastCounter = logStatistics.newCounter("Hazelcast");
        }

        @Override
        public void append(LogEvent event) {
            if (event.getMarker() == null) {
                //  Only events without a marker are counted
                String loggerName  = event.getLoggerName();
                // Events without a logger name, and events from loggers outside com.hazelcast, are
                // not counted.
                if (loggerName != null && loggerName.startsWith("com.hazelcast")) {
                    incrementCounter(hazelcastCounter, event.getLevel());
                }
            }
        }

        /**
         * Counts INFO, WARN and ERROR (or more severe) events; DEBUG and TRACE are ignored.
         */
        private static void incrementCounter(LogCounter counter, Level level) {
            // Trace: DEBUG and TRACE return here; INFO goes to info, WARN to warn, and ERROR and
            // FATAL to error.
            if (level.isLessSpecificThan(Level.DEBUG)) {
                return;
            }
            if (level.isLessSpecificThan(Level.INFO)) {
                counter.incrementInfo();
            }
            else if (level.isLessSpecificThan(Level.WARN)) {
                counter.incrementWarn();
            }
            else {
                counter.incrementError();
            }
        }
    }
}
