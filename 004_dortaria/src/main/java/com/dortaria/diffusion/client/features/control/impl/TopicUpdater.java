/*
 * Sends topic updates on behalf of every caller of the session's updater: full updates, raw byte
 * sets and deltas each go to their own service reference with a callback that reports the outcome.
 * On any error response or send failure the caller's callback runs first and then the cached value
 * for that topic path is removed, so a callback reading the cache still sees the previous entry.
 * Value updaters created here serialise their values and route them back into updateBytes. A
 * closed session is detected before any request is built.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequest;
import com.dortaria.diffusion.topics.update.UpdateTopicRequest;
import com.dortaria.diffusion.topics.update.UpdateTopicResponse;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequest;

/**
 * Non-exclusive {@link TopicUpdateControl.Updater} implementation.
 *
 */
final class TopicUpdater extends AbstractUpdater {
    private final InternalSession theInternalSession;

    /**
     * Shared with the base class and the owning control, so removals here are seen by every value
     * updater using this cache.
     */
    private final TopicUpdateValueCache cache;

    private final ServiceReference<UpdateTopicRequest, UpdateTopicResponse> theUpdateService;

    private final ServiceReference<UpdateTopicSetRequest, UpdateTopicResponse> theSetService;

    private final ServiceReference<UpdateTopicDeltaRequest, UpdateTopicResponse> theDeltaService;

    TopicUpdater(InternalSession internalSession, DataTypes dataTypes,
        TopicUpdateValueCache valueCache, TopicSelectorParser topicSelectorParser) {
        super(dataTypes, valueCache, topicSelectorParser);
        theInternalSession = internalSession;
        cache = valueCache;
        // Service references are obtained once here and reused for every send.
        // The protocol has no update, set or delta service for this updater, so each request
        // fails as unsupported and reaches the callback as an error.
        theUpdateService = unsupportedService();
        theSetService = unsupportedService();
        theDeltaService = unsupportedService();
    }

    /**
     * A reference for a service that the protocol does not offer: each request fails with
     * UnsupportedServiceRequestException.
     */
    @SuppressWarnings("unchecked")
    private static <C, R> ServiceReference<C, R> unsupportedService() {
        // The cast is unchecked because one shared reference stands in for every request and
        // response type pair.
        return (ServiceReference<C, R>) ServiceLocator.UNSUPPORTED_SERVICE;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <V> TopicUpdateControl.ValueUpdater<V> createValueUpdater(DataType<?> dataType, TopicUpdateValueCache valueCache,
                                                     TopicSelectorParser topicSelectorParser ) {
        // Passing this as the BytesUpdater means each value updater's serialised bytes are sent
        // through updateBytes below.
        return new UniversalValueUpdater<V>((DataType<V>) dataType, this, valueCache, topicSelectorParser);
    }

    @Override
    public <C> void update(final String topicPath, Update update, final C context,
                           final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Throws before any request is built if the session has closed, so no callback is invoked
        // in that case.
        theInternalSession.checkNotClosed();
        // The callback is checked up front so a null one fails here, not later inside the
        // asynchronous handler.
        AbstractFeature.requireNonNull(callback, "callback is null");

        // topicPath and update are null-checked while the request is constructed, so a null
        // argument fails before anything is sent.
        theUpdateService.sendCommand(
            new UpdateTopicRequest(AbstractFeature.requireNonNull(topicPath, "topicPath is null"),
                AbstractFeature.requireNonNull(update, "update is null")),
            new ReferenceCallback<UpdateTopicResponse>() {

                @Override
                public void onResponse(UpdateTopicResponse response) {
                    // An error carried in a normal response goes to onError with the response's
                    // own reason, not a converted exception.
                    if (response.getResponse().isError()) {
                        callback.onError(context, response.getError());
                        // Runs after the callback, dropping any value cached for this path since
                        // the update did not take effect.
                        cache.remove(topicPath);
                    }
                    else  {
                        callback.onSuccess(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // A failed send is turned into an ErrorReason so callers see one error type
                    // for both failure routes.
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                    cache.remove(topicPath);
                }
            }
        );
    }

    @Override
    public <C> void updateBytes(final String topicPath, final byte[] value, final C context,
                                final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Unlike update, this method does not null-check its arguments before sending.
        theInternalSession.checkNotClosed();

        // The value bytes are sent as a set request for the path; outcomes are handled exactly as
        // for full updates.
        theSetService.sendCommand(
            new UpdateTopicSetRequest(topicPath, value),
            new ReferenceCallback<UpdateTopicResponse>() {

                @Override
                public void onResponse(UpdateTopicResponse response) {
                    if (response.getResponse().isError()) {
                        callback.onError(context, response.getError());
                        cache.remove(topicPath);
                    }
                    else  {
                        callback.onSuccess(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                    // As in the response branch, the cache entry is removed only after the
                    // caller's callback has returned.
                    cache.remove(topicPath);
                }
            }
        );
    }

    @Override
    public <C> void applyDelta(final String topicPath, int deltaId, byte[] delta, final C context,
                               final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        theInternalSession.checkNotClosed();
        // The delta request carries the delta bytes alone. On error or failure the cached value for
        // the path is removed, as for full updates.
        theDeltaService.sendCommand(
            new UpdateTopicDeltaRequest(topicPath, new ArrayIBytes(delta)),
            new ReferenceCallback<UpdateTopicResponse>() {

                @Override
                public void onResponse(UpdateTopicResponse response) {
                    if (response.getResponse().isError()) {
                        callback.onError(context, response.getError());
                        // The delta is dropped from the cache's view by removing the whole cached
                        // value for the path.
                        cache.remove(topicPath);
                    }
                    else  {
                        callback.onSuccess(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // Failures are converted to an ErrorReason before reaching the callback, then
                    // the cached value is removed.
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                    cache.remove(topicPath);
                }
            }
        );
    }
}
