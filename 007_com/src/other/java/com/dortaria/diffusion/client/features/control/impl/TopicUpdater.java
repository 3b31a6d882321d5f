/*
 * Sends topic updates to the server: full values through the set service and deltas through the
 * delta service, both obtained from the session's service locator when the updater is built. Each
 * send wraps the path and bytes in a request and translates the outcome into the caller's
 * UpdateContextCallback, passing back the caller's context unchanged. Typed value updaters made by
 * createValueUpdater wrap this instance, so their updates also end in updateBytes.
 * AbstractUpdater's public update methods check for null and convert the data before calling
 * updateBytes.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequest;
import com.dortaria.diffusion.topics.update.UpdateTopicResponse;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequest;

/**
 * Updater that sends topic values and deltas to the server.
 *
 */
final class TopicUpdater extends AbstractUpdater {

    /**
     * Service handle for full-value requests; within this class only updateBytes uses it.
     */
    private final ServiceReference<UpdateTopicSetRequest, UpdateTopicResponse> theSetService;
    private final ServiceReference<UpdateTopicDeltaRequest, UpdateTopicResponse> theDeltaService;

    /**
     * Constructor.
     *
     * @param session the underlying session
     * @param dataTypes DataType provider
     * @param topicSelectorParser TopicSelectorParser
     */
    TopicUpdater(
            InternalSession session,
            DataTypes dataTypes,
            TopicSelectorParser topicSelectorParser) {
        super(dataTypes, topicSelectorParser);
        theSetService = session.getServiceLocator().obtainService(StandardServices.UPDATE_TOPIC_SET);
        // Both services are obtained up front, so each update only builds a request and sends it.
        theDeltaService = session.getServiceLocator().obtainService(StandardServices.UPDATE_TOPIC_DELTA);
    }

    @Override
    protected <V> TopicUpdateControl.ValueUpdater<V> createValueUpdater(DataType<V> dataType, TopicSelectorParser parser) {
        // The value updater serialises values with the data type and hands the bytes back to this
        // updater's updateBytes; it caches nothing.
        return new UniversalValueUpdater<>(dataType, this);
    }

    @Override
    public <C> void updateBytes(String topicPath, IBytes value, final C context, final UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Send the update to the server and report the outcome to the
        // callback
        theSetService.sendCommand(
            new UpdateTopicSetRequest(topicPath, value),
            new ReferenceCallback<UpdateTopicResponse>() {

                @Override
                public void onResponse(UpdateTopicResponse response) {
                    // A response can still carry an error, so the server's error reason is passed
                    // on rather than being treated as success.
                    if (response.getResponse().isError()) {
                        callback.onError(context, response.getError());
                    } else {
                        callback.onSuccess(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // When no response arrives because of a failure such as a local exception, the
                    // failure is converted into an error reason, so the caller sees it through the
                    // same onError path.
                    callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
                }
            });

    }

    /**
     * Mirrors updateBytes but sends a delta request; unlike updateBytes, it does not declare
     * SessionClosedException.
     */
    @Override
    public <C> void applyDelta(String topicPath, IBytes delta, final C context, final UpdateContextCallback<C> callback)
        throws IllegalArgumentException {

        // Send the delta to the server and report the outcome to the
        // callback
        theDeltaService.sendCommand(
            new UpdateTopicDeltaRequest(topicPath, delta),
            new ReferenceCallback<UpdateTopicResponse>() {

                @Override
                public void onResponse(UpdateTopicResponse response) {
                    if (response.getResponse().isError()) {
                        callback.onError(context, response.getError());
                    } else {
                        callback.onSuccess(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
                }
            });

    }

}
