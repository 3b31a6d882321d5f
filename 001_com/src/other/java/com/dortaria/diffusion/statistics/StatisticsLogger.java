/*
 * Walks all registered publishers on a repeating background task, through one shared instance.
 * startLogging schedules run at the static interval and stopLogging cancels it. setLoggingInterval
 * restarts the schedule when logging is active, so a new interval takes effect at once.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.threads.ThreadManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StatisticsLogger implements RunnableTask {

    private ScheduledFuture<?> theFuture = null;
    /**
     * The interval is in seconds and is static, so it is shared across all uses; 1800 s is 30
     * minutes.
     */
    private static long logInterval = 1800L; // 30 mins
    private static StatisticsLogger instance = null;
    private static boolean isLogging = false;

    private StatisticsLogger() {}

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static StatisticsLogger getInstance() {
        if (instance == null) {
            instance = new StatisticsLogger();
        }
        return instance;
    }

    public void startLogging() throws DiffusionException {
        // The first run comes one interval after scheduling and then repeats each interval; with
        // 1800 that is after 30 minutes and then every 30 minutes.
        theFuture = ThreadManager.scheduleBackgroundTask(this, logInterval, logInterval, TimeUnit.SECONDS, true);
        StatisticsLogger.isLogging = true;
    }

    public void stopLogging() {
        if (theFuture != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            theFuture.cancel(false);
        }

        StatisticsLogger.isLogging = false;
    }

    @Override
    public void run() {
        for (Publisher publisher : Publishers.getPublishers()) {
            logPublisher(publisher);
        }
    }
    
    public void setLoggingInterval(long interval) {
        logInterval = interval;
        // Only an active schedule is restarted. For example, setLoggingInterval(600) while logging
        // cancels the old task, and the next run comes after 600 s. When not logging, the value is
        // just stored for the next startLogging.
        if (isLogging) {
            stopLogging();
            try {
                startLogging();
            } catch (Exception ex) {
                // A scheduling failure surfaces as an unchecked exception, and isLogging stays
                // false because stopLogging has already cleared it.
                throw new IllegalStateException("Unable to reschedule statistics logging", ex);
            }
        }
    }
    
    public long getLoggingInterval() {
        return logInterval;
    }
    
    public boolean isLogging() {
        return isLogging;
    }

    private void logPublisher(Publisher publisher) {
        
    }
    
    private void logTopic(Topic topic) {
        
    }
}
