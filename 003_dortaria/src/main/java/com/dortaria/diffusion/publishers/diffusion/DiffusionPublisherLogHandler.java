package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.DiffusionLogLevel;
import com.dortaria.diffusion.logs.DiffusionLogRecord;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log handler for Diffusion logging messages. Each message is published to its respective topic in
 * Diffusion.
 */
public class DiffusionPublisherLogHandler extends Handler {
    /**
     * Publishes each log record to a per-level sub-topic and keeps bounded histories, one per
     * level and one combined.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionPublisherLogHandler.class);

    //This will be appended to the topic path to identify the log type
    private static String TOPIC_INFO = "Info";
    private static String TOPIC_SEVERE = "Severe";
    private static String TOPIC_WARNING = "Warning";

    // Used to identify the appropriate topic for a log message
    private final Map<Level, Topic> theTopics = new HashMap<Level, Topic>();

    // All recent log records, regardless of level
    private final LinkedList<Record> allLogs = new LinkedList<Record>();

    // Stored logs per topic
    private final Map<Level, LinkedList<Record>> theHistories = new ConcurrentHashMap<Level, LinkedList<Record>>();

    // Number of records to hold in history, with old records automatically deleted
    private static final int HISTORY_DEPTH = 250;

    /**
     * Constructs the diffusion log handler to publish to the topics beneath the given root topic.
     *
     * @param topic
     *            the topic under which the log messages will be published, in a sub-topic per log level.
     */
    DiffusionPublisherLogHandler(final Topic topic) {
        // If one addTopic fails, the levels after it get no topic. Records at those levels are
        // then neither published nor stored. Construction still completes after the warning.
        try {
            theTopics.put(DiffusionLogLevel.INFO, topic.addTopic(TOPIC_INFO));
            theTopics.put(DiffusionLogLevel.SEVERE, topic.addTopic(TOPIC_SEVERE));
            theTopics.put(DiffusionLogLevel.WARNING, topic.addTopic(TOPIC_WARNING));
        }
        catch (APIException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHERS_LOG_HANDLER_CANNOT_CREATE_TOPICS"), ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
        // Add a place to store all records at each log level
        theHistories.put(DiffusionLogLevel.INFO, new LinkedList<Record>());
        theHistories.put(DiffusionLogLevel.SEVERE, new LinkedList<Record>());
        theHistories.put(DiffusionLogLevel.WARNING, new LinkedList<Record>());
    }

    @Override
    public void close() throws SecurityException {
        // Do nothing
    }

    @Override
    public void flush() {
        // Do nothing
    }

    @Override
    public void publish(final LogRecord record) {
        // Stays null unless the record is a DiffusionLogRecord owned by a Publisher; it is sent as
        // an empty string.
        String publisherName = null;
        // Try to get the originating publisher
        if (record instanceof DiffusionLogRecord) {
            Object owner = ((DiffusionLogRecord)record).getOwner();
            if (owner instanceof Publisher) {
                publisherName = ((Publisher)owner).getPublisherName();
            }
        }
        //Replace any special characters before converting the message to a diffusion cols message
        String message = DiffusionPubCommon.encodeDiffusionCharacters(record.getMessage()).toString();
        // Column order is timestamp, server name, "Diffusion", level name, encoded message, raw
        // millis and publisher name. Subscribers and history readers depend on this order.
        Record messageRecord = new Record(Utils.formatTimeStamp(record.getMillis()), Publishers.getServerName(), "Diffusion", record.getLevel().getName(),
                message, Long.toString(record.getMillis()), publisherName == null ? "" : publisherName);

        // Records whose level has no topic are ignored
        for (Level logLevel : theTopics.keySet()) {
            // Compared by numeric value, so any Level whose intValue equals one of the topic
            // levels is routed to that topic.
            if (record.getLevel().intValue() == logLevel.intValue()) {
                try {
                    Topic theTopic = theTopics.get(logLevel);

                    // History is kept even when nobody is subscribed, so later readers of
                    // getHistoryForTopic still see recent records.
                    if (theTopic.hasSubscribers()) {
                        TopicMessage logMessage = theTopic.createDeltaMessage();
                        logMessage.putRecords(messageRecord);
                        logMessage.setEncoding(Encoding.COMPRESS);
                        theTopic.publishMessage(logMessage);
                    }
                    //Add to history after the message has been published.
                    addToHistory(logLevel, messageRecord);
                }
                catch (Exception ex) {
                    // Remove this handler to avoid recursively logging the resulting log message.
                    Logs.removeHandler(this);
                    // The handler stays removed after one failure, so no further records are
                    // published or stored.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception publishing a log message", ex);
                    }
                }
            }

        }
    }

    /**
     * Method to add a record to the history for the appropriate log level.
     * @param level the log level of the record
     * @param record the record to store
     */
    private synchronized void addToHistory(final Level level, final Record record) {
        // Synchronized because publish can run on several threads and LinkedList is not
        // thread-safe. Each list holds at most HISTORY_DEPTH (250) records: the 251st add drops
        // the oldest.
        LinkedList<Record> history = theHistories.get(level);
        if (history != null) {
            history.add(record);

            if (history.size() > HISTORY_DEPTH) {
                history.removeFirst();
            }
        }

        allLogs.add(record);

        if (allLogs.size() > HISTORY_DEPTH) {
            allLogs.removeFirst();
        }
    }

    /**
     *  Returns the historical list for a given topic, or all logs when no level topic has that name
     * @param topicName the topic name
     * @return LinkedList<Record>
     */
    LinkedList<Record> getHistoryForTopic(final String topicName) {

        for (Map.Entry<Level, Topic> entry : theTopics.entrySet()) {
            // Matched by topic name. A name that matches no level topic returns the combined list
            // for all levels.
            if (entry.getValue().getName().equals(topicName)) {
                return theHistories.get(entry.getKey());
            }

        }

        return allLogs;
    }
}
