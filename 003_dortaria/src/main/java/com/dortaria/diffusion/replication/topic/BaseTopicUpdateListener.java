/*
 * Turns raw replicated topic updates into typed messages and hands them to subclass callbacks.
 * onUpdate reads the type byte and builds a load message or a delta message for the topic path
 * from the headers and buffer contents. It passes that message to onSnapshot or onDelta; any other
 * type is logged and dropped. Failures while building or handling a message are logged at debug
 * level and never propagate to the caller of onUpdate.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.replication.TopicUpdateListener;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for topic update listeners with common functionality.
 */
abstract class BaseTopicUpdateListener implements TopicUpdateListener {

    private static final Logger LOG = LoggerFactory.getLogger(BaseTopicUpdateListener.class);

    public BaseTopicUpdateListener() {
    }

    /**
     * Declared final, so subclasses change behaviour only through onSnapshot and onDelta.
     */
    @Override
    public final void onUpdate(
            final String topicPath,
            final byte type,
            final List<String> headers,
            final ByteBuffer data,
            final int updaterIdentity) {

        // 20: topic load message
        if (type == 20) {
            TopicLoadMessage message;
            try {
                // The message is allocated with the buffer's capacity as its size. A
                // MessageException from construction, setHeaders or put returns early, so
                // onSnapshot is never called with a partly built message.
                message = new TopicLoadMessage(
                        topicPath,
                        data.capacity());
                message.setHeaders(headers);
                message.put(data);
            } catch (MessageException exception) {
                LOG.debug("Unable to parse load message", exception);
                return;
            }

            try {
                LOG.trace("{} : Snapshot update {}", this, message);
                // An APIException from the subclass is only logged, so onUpdate returns normally
                // and the next update is handled as usual.
                onSnapshot(message);
            } catch (APIException exception) {
                LOG.debug("Unable to send load message: {}", message, exception);
            }
        // 21: delta message
        } else if (type == 21) {
            DeltaMessage message;
            try {
                // Same sizing and parse-failure handling as the load branch, but the result goes
                // to onDelta.
                message = new DeltaMessage(
                        topicPath,
                        data.capacity());
                message.setHeaders(headers);
                message.put(data);
            } catch (MessageException exception) {
                LOG.debug("Unable to parse delta message", exception);
                return;
            }

            try {
                LOG.trace("{} : Delta update {}", this, message);
                onDelta(message);
            } catch (APIException exception) {
                LOG.debug("Unable to send delta message: {}", message, exception);
            }
        } else {
            // Other message types are not mirrored
            LOG.debug("Unable to mirror data of message type {}", type);
        }
    }

    /**
     * Callback for snapshot update.
     *
     * @param message snapshot message
     * @throws APIException if message cannot be processed
     */
    public abstract void onSnapshot(TopicLoadMessage message) throws APIException;

    /**
     * Callback for delta update.
     *
     * @param message delta message
     * @throws APIException if message cannot be processed
     */
    public abstract void onDelta(DeltaMessage message) throws APIException;

    @Override
    public String toString() {
        // Returns the concrete subclass's simple name, which is what the trace logs print for this
        // listener.
        return getClass().getSimpleName();
    }

}
