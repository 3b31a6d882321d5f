package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.info.TopicInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * Value cache for topic types that use Java value and delta classes.
 *
 * @param <V> The data type's Java value class.
 */
@InboundThreadOnly
final class TopicCacheEntryUniversal<V extends Bytes> extends TopicCacheEntryImpl {

    /**
     * The {@link DataType} for the topic data.
     */
    private final DataType<V> theDataType;

    /**
     * The {@link DeltaType} for the topic deltas.
     */
    private final DeltaType<V, BinaryDelta> theDeltaType;

    /**
     * The cached topic value or {@code null} if the topic has yet to publish any values.
     */
    private V theValue = null;

    /**
     * Constructor.
     *
     * @param topicInfo the topic information
     * @param dataType the data type
     * @param deltaType the delta type
     * @param availableStreams the available streams to register with the cache entry
     */
    TopicCacheEntryUniversal(
        TopicInfo topicInfo,
        DataType<V> dataType,
        DeltaType<V, BinaryDelta> deltaType,
        ImmutableSet<StreamProxy> availableStreams) {

        // The super constructor registers the initial streams before the data and delta types are
        // set.
        super(topicInfo, availableStreams);

        theDataType = dataType;
        theDeltaType = deltaType;
    }

    /** {@inheritDoc} */
    @Override
    public void handleValue(
        Content valueContent,
        Set<StreamProxy> fallbackStreamProxies,
        InternalSession.InternalErrorHandler errorHandler) {

        // Captured before the read so listeners get the previous value, which is null for the
        // first value.
        final V oldValue = theValue;
        try {
            // theValue is only replaced if readValue succeeds, so a malformed value keeps the last
            // good value and notifies no stream.
            theValue = theDataType.readValue(valueContent.toBytes());

            notifyValue(valueContent, oldValue, theValue, fallbackStreamProxies);
        } catch (InvalidDataException ex) {
            reportFatalError(
                errorHandler,
                "Failure converting inbound topic value for topic '" + getTopicPath() + "'",
                ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleDelta(
        Content deltaContent,
        Set<StreamProxy> fallbackStreamProxies,
        InternalSession.InternalErrorHandler errorHandler) {

        final V oldValue = theValue;
        try {
            final BinaryDelta binaryDelta = theDeltaType.readDelta(deltaContent.toBytes());
            // Any NullPointerException from this block or from notifyDelta is reported as a delta
            // arriving before a value. On failure theValue keeps the old value.
            theValue = theDeltaType.apply(theValue, binaryDelta);

            notifyDelta(deltaContent, binaryDelta, oldValue, theValue, fallbackStreamProxies);
        } catch (NullPointerException ex) {
            reportFatalError(
                errorHandler,
                "Inbound delta received for topic '" + getTopicPath() + "' when no value has been received",
                ex);
        } catch (InvalidDataException ex) {
            reportFatalError(
                errorHandler,
                "Failure processing inbound topic delta value for topic '" + getTopicPath() + "'",
                ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void notifyValueToNewStream(
        String topicPath,
        TopicSpecification topicSpecification,
        StreamProxy stream,
        InternalSession.InternalErrorHandler errorHandler) {

        // If we have a value for the topic then notify this clients session stream
        if (theValue != null) {
            // The inbound content is not kept, so the cached value is re-encoded to give the new
            // stream a content form.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                theDataType.writeValue(theValue, baos);
                final Content contentValue = new ContentImpl(baos.toByteArray());
                // The old value is null because this is the first value this stream sees for the
                // topic.
                stream.onValue(topicPath, topicSpecification, contentValue, null, theValue);
            } catch (IOException ex) {
                reportFatalError(
                    errorHandler,
                    "Failure converting topic value to content for " + topicPath,
                    ex);
            }
        }
    }
}
