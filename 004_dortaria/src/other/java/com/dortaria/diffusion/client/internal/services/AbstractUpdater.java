/*
 * Base for topic updaters that turns every convenience overload into the context-taking Update
 * form and hands out typed value and delta updaters. Text and Content are wrapped in an UPDATE
 * ContentUpdate. Overloads with a plain UpdateCallback pass it as the context of the shared
 * adapter. The value and delta updaters created here write back through this object's byte-level
 * methods and share its value cache and topic selector parser. A value cached by one of them is
 * therefore seen by the others for the same path.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.features.control.impl.InternalTopicUpdateControl;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.content.update.ContentUpdate;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public abstract class AbstractUpdater implements BytesUpdater {
    /**
     * Lets context-less calls reuse the context form: the plain UpdateCallback itself is the
     * context, and each event is forwarded to it. Holding no state, one instance serves every
     * updater in the package.
     */
    static final UpdateContextCallback<UpdateCallback> UPDATE_CALLBACK_ADAPTER =
            new UpdateContextCallback<UpdateCallback>() {
                @Override
                public void onSuccess(UpdateCallback context) {
                    context.onSuccess();
                }

                @Override
                public void onError(
                        UpdateCallback context, ErrorReason errorReason) {
                    context.onError(errorReason);
                }
            };

    /**
     * Resolves a value class to its DataType for valueUpdater and deltaUpdater.
     */
    private final DataTypes theDataTypes;
    /**
     * Shared with every updater this creates; it is how a delta updater finds the value a value
     * updater last sent for a path.
     */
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
            UpdateCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        // The content is checked before being wrapped in ContentImpl, and the callback before it
        // becomes the adapter's context.
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE,
                        new ContentImpl(AbstractFeature.requireNonNull(content, "content is null"))),
                AbstractFeature.requireNonNull(callback, "callback"),
                UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void update(
            String topicPath,
            CharSequence content,
            C context,
            UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        // Only the content is checked here; the context and callback are passed on as given.
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE,
                        new ContentImpl(AbstractFeature.requireNonNull(content, "content is null"))),
                context,
                callback);
    }

    @Override
    public final void update(
            String topicPath,
            Content content,
            UpdateCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        // This is the same as the text form, but the Content is used directly without a
        // ContentImpl wrapper.
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE, AbstractFeature.requireNonNull(content, "content is null")),
                AbstractFeature.requireNonNull(callback, "callback"),
                UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void update(
            String topicPath,
            Content content,
            C context,
            UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        update(
                topicPath,
                new ContentUpdate(
                        ContentUpdate.Action.UPDATE, AbstractFeature.requireNonNull(content, "content is null")),
                context,
                callback);
    }

    @Override
    public final void update(
            String topicPath,
            Update update,
            UpdateCallback callback)
            throws IllegalArgumentException, IllegalStateException,
            SessionClosedException {
        // The Update is passed through unchecked; only the callback is checked before it becomes
        // the context.
        update(
                topicPath,
                update,
                AbstractFeature.requireNonNull(callback, "callback is null"),
                UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public final <V> TopicUpdateControl.ValueUpdater<V> valueUpdater(Class<V> valueClass)
            throws IllegalArgumentException {
        final DataType<V> dataType =
                theDataTypes.getByClass(AbstractFeature.requireNonNull(valueClass, "valueClass is null"));
        // Each call builds a new updater holding only final references, so its cached values live
        // in the shared cache rather than in the instance.
        return new UniversalValueUpdater<>(
                dataType,
                this,
                theValueCache,
                theTopicSelectorParser);
    }

    @Override
    public final <V, D> InternalTopicUpdateControl.DeltaUpdater<V, D> deltaUpdater(
            Class<V> valueClass,
            Class<D> deltaClass)
            throws IllegalArgumentException {
        // deltaClass is checked first, so a null fails before the data type lookup.
        AbstractFeature.requireNonNull(deltaClass, "deltaClass is null");

        final DataType<V> dataType =
                theDataTypes.getByClass(
                        AbstractFeature.requireNonNull(valueClass, "valueClass is null"));

        // This is an identity test on the class: BinaryDelta itself selects the specialised
        // updater, while a subclass of BinaryDelta takes the generic path.
        if (deltaClass == BinaryDelta.class) {
            return new UniversalBinaryDeltaUpdater<>(
                    dataType,
                    this,
                    theValueCache,
                    theTopicSelectorParser);
        } else {
            // Any other delta class is resolved through the data type, and the generic updater
            // sends its deltas with id 0.
            final DeltaType<V, D> deltaType = dataType.deltaType(deltaClass);
            return new UniversalDeltaUpdater<>(
                    dataType,
                    deltaType,
                    0,
                    this,
                    theValueCache,
                    theTopicSelectorParser);
        }
    }
}
