/*
 * Every convenience update overload funnels into the one abstract update taking a topic path, an
 * Update, a context and an UpdateContextCallback, which subclasses implement. Text or Content
 * arguments are first wrapped in an UPDATE-action ContentUpdate. Overloads taking a plain
 * UpdateCallback pass that callback as the context, together with a shared adapter that forwards
 * the outcome back to it. Null content and null plain callbacks are rejected with
 * IllegalArgumentException before anything is delegated.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.content.update.ContentUpdate;

import net.jcip.annotations.ThreadSafe;

/**
 * Base functionality for {@link TopicUpdateControl.Updater} implementations.
 *
 */
@ThreadSafe
public abstract class AbstractUpdater implements TopicUpdateControl.Updater {

    /**
     * The adapter keeps no state, so one static instance serves every updater. Because the
     * UpdateCallback itself travels as the context, the adapter only has to forward success and
     * error to it.
     */
    private static final UpdateContextCallback<UpdateCallback> UPDATE_CALLBACK_ADAPTER =
            new UpdateContextCallback<UpdateCallback>() {
                @Override
                public void onSuccess(UpdateCallback context) {
                    context.onSuccess();
                }

                @Override
                public void onError(UpdateCallback context, ErrorReason errorReason) {
                    context.onError(errorReason);
                }
            };

    /**
     * Constructor.
     */
    protected AbstractUpdater() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(String topicPath,
            CharSequence content,
            UpdateCallback callback) throws IllegalArgumentException, SessionClosedException {
        // The text goes into a ContentImpl and then into a ContentUpdate. The content and callback
        // are checked in argument order, so a null content is reported even when the callback is
        // also null.
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE,
                        new ContentImpl(
                                requireNonNull(content, "content"))),
                requireNonNull(callback, "callback"),
                UPDATE_CALLBACK_ADAPTER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final <C> void update(String topicPath,
            CharSequence content,
            C context,
            UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {
        // Only the content is checked here, and the context and callback go to the subclass as
        // given.
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE,
                        new ContentImpl(
                                requireNonNull(content, "content"))),
                context,
                callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(String topicPath,
            Content content,
            UpdateCallback callback) throws IllegalArgumentException, SessionClosedException {
        // Content needs no ContentImpl wrapping, only the ContentUpdate around it.
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE,
                        requireNonNull(content, "content")),
                requireNonNull(callback, "callback"),
                UPDATE_CALLBACK_ADAPTER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final <C> void update(String topicPath,
            Content content,
            C context,
            UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE,
                        requireNonNull(content, "content")),
                context,
                callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(String topicPath,
            Update update,
            UpdateCallback callback) throws IllegalArgumentException, IllegalStateException, SessionClosedException {
        // A prebuilt Update is passed on unchanged, and only the callback is null-checked here.
        update(
                topicPath,
                update,
                requireNonNull(callback, "callback"),
                UPDATE_CALLBACK_ADAPTER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract <C> void update(String topicPath,
            Update update,
            C context,
            UpdateContextCallback<C> callback)
                    throws IllegalArgumentException, IllegalStateException, SessionClosedException;

    /**
     * Assert a parameter value is not null.
     *
     * @param parameterValue The value
     * @param parameterName The parameter name
     * @param <T> The type
     * @return The value
     * @throws IllegalArgumentException If the value is null
     */
    protected static <T> T requireNonNull(T parameterValue, String parameterName) {
        if (parameterValue == null) {
            // For example, requireNonNull(null, "content") throws with the message "content is
            // null".
            throw new IllegalArgumentException(parameterName + " is null");
        }
        return parameterValue;
    }
}
