/*
 * Provides the shared front end for topic updaters, turning each public update form into one call
 * to the four-argument update that takes a topic path, an update, a context and a context
 * callback, which this class does not define. Text is wrapped in a content object, and byte data
 * goes through bytesToContent. A plain UpdateCallback is sent as the context, together with the
 * shared adapter, which hands each outcome back to that callback. Value updaters come from the
 * abstract factory method, which receives the data type looked up for the requested class along
 * with the cache and selector parser held since construction.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.content.update.ContentUpdate;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.internal.ArrayBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.ThreadSafe;

/**
 * Abstract base implementation of TopicUpdateControl.Updater
 *
 */
@ThreadSafe
public abstract class AbstractUpdater implements BytesUpdater {

    /**
     * Adapts optional error handling update callbacks to error handling update
     * context callbacks.
     */
    static final TopicUpdateControl.Updater.UpdateContextCallback<TopicUpdateControl.Updater.UpdateCallback>
        UPDATE_CALLBACK_ADAPTER = new TopicUpdateControl.Updater.UpdateContextCallback<TopicUpdateControl.Updater.UpdateCallback>() {

        // The plain callback travels as the context of a context-callback request, so each event
        // here just calls the matching method on it. The adapter has no state, so one static
        // instance serves every updater and thread.
        @Override
		public void onSuccess(TopicUpdateControl.Updater.UpdateCallback callback) {
            callback.onSuccess();
        }

        @Override
		public void onError(TopicUpdateControl.Updater.UpdateCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
        public void onDiscard(TopicUpdateControl.Updater.UpdateCallback callback) {
            callback.onDiscard();
        }
    };

    /**
     * The three collaborators are fixed at construction and only passed on, to the type lookup and
     * to createValueUpdater.
     */
    private final DataTypes theDataTypes;
    private final TopicUpdateValueCache theValueCache;
    private final TopicSelectorParser theTopicSelectorParser;

    /**
     * Constructor.
     */
    protected AbstractUpdater(
        DataTypes dataTypes,
        TopicUpdateValueCache valueCache,
        TopicSelectorParser topicSelectorParser) {

        theDataTypes = dataTypes;
        theValueCache = valueCache;
        theTopicSelectorParser = topicSelectorParser;
    }

    @Override
	public final void update(
        String topicPath,
        CharSequence content,
        UpdateCallback callback) throws IllegalArgumentException, SessionClosedException {

        // Arguments are evaluated left to right, so a null content is rejected before the callback
        // is checked.
        update(
            topicPath,
            new ContentUpdate(ContentUpdate.Action.UPDATE, new ContentImpl(AbstractFeature.requireNonNull(content, "content is null"))),
            AbstractFeature.requireNonNull(callback, "callback"),
            UPDATE_CALLBACK_ADAPTER);
    }

    @Override
	public final <C> void update(
        String topicPath,
        CharSequence content,
        C context,
        UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        update(
            topicPath,
            new ContentUpdate(ContentUpdate.Action.UPDATE, new ContentImpl(AbstractFeature.requireNonNull(content, "content is null"))),
            context,
            callback);
    }

    @Override
    public final void update(
        String topicPath,
        Bytes data,
        UpdateCallback callback) throws IllegalArgumentException, SessionClosedException {

        // bytesToContent runs before the callback check, so a null data argument is reported
        // before a null callback.
        update(
            topicPath,
            new ContentUpdate(
                ContentUpdate.Action.UPDATE,
                bytesToContent(data)),
            AbstractFeature.requireNonNull(callback, "callback"),
            UPDATE_CALLBACK_ADAPTER);
    }

    @Override
	public final <C> void update(
        String topicPath,
        Bytes data,
        C context,
        UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        // The context is passed on unchecked, so it may be null; the callback is not checked here
        // either and goes straight to the four-argument update.
        update(
            topicPath,
            new ContentUpdate(
                ContentUpdate.Action.UPDATE,
                bytesToContent(data)),
            context,
            callback);
    }

    /**
     * Convert data to {@link Content}.
     *
     * @param data The {@link Bytes}.
     * @return The {@link Content}.
     */
    private static Content bytesToContent(Bytes data) {
        // A value that is already Content is returned as is. A null value fails both instanceof
        // tests and reaches the last branch, where the null check reports it.
        if (data instanceof Content) {
            return (Content) data;
        }
        else if (data instanceof ArrayBytes) {
            // For ArrayBytes, the byte array returned by bytes() is handed to the content without
            // a toByteArray conversion.
            return new ContentImpl(((ArrayBytes)data).bytes());
        }
        else {
            return new ContentImpl(AbstractFeature.requireNonNull(data, "data is null").toByteArray());
        }
    }

    @Override
	public final void update(
        String topicPath,
        Update update,
        UpdateCallback callback) throws IllegalArgumentException, IllegalStateException, SessionClosedException{

        // Only the callback is checked here. The update object and topic path go on unchecked to
        // the four-argument form.
        update(
            topicPath,
            update,
            AbstractFeature.requireNonNull(callback, "callback is null"),
            UPDATE_CALLBACK_ADAPTER);
    }

    @Override
	public final <V> TopicUpdateControl.ValueUpdater<V> valueUpdater(Class<V> valueClass) throws IllegalArgumentException{

        // The class is resolved to a DataType here, so subclasses receive a type and never the raw
        // class.
        DataType<?> dataType = theDataTypes.getByClass(AbstractFeature.requireNonNull(valueClass, "valueClass is null"));
        return createValueUpdater(dataType, theValueCache, theTopicSelectorParser);
    }

    /**
     * Construct a new {@link TopicUpdateControl.ValueUpdater} of the specified type.
     *
     * @param dataType The data type.
     * @return The {@link TopicUpdateControl.ValueUpdater} implementation for the required type.
     */
    protected abstract <V> TopicUpdateControl.ValueUpdater<V> createValueUpdater(
        DataType<?> dataType,
        TopicUpdateValueCache valueCache,
        TopicSelectorParser topicSelectorParser);
}
