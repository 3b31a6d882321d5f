/*
 * Gives a session its topic update control: one shared non-exclusive updater, update factories,
 * and read and removal access to the cache of last values sent to topics. The value cache passed
 * in is shared with that updater, so removals here change what its value updaters return from
 * getCachedValue. The cache is emptied when the internal session reports that it has closed.
 * Registering an update source only reports an error back to that source.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.update.UpdateFactory;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.content.update.UpdateFactories;
import com.dortaria.diffusion.content.update.UpdateFactoriesImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

/**
 * Provides a mechanism for updating topics on the server.
 *
 */
public final class TopicUpdateControlImpl extends AbstractFeature implements TopicUpdateControl {

    /**
     * Each control builds its own set of factories, and updateFactory only looks types up in it.
     */
    private final UpdateFactories theUpdateFactories = new UpdateFactoriesImpl();

    private final TopicUpdater theNonExclusiveUpdater;

    private final TopicUpdateValueCache theValueCache;

    private final TopicSelectorParser theTopicSelectorParser;

    public TopicUpdateControlImpl(Session session,
        InternalSession internalSession,
        DataTypes dataTypes,
        TopicUpdateValueCache valueCache, TopicSelectorParser topicSelectorParser) {
        super(session, internalSession);
        theTopicSelectorParser = topicSelectorParser;
        theValueCache = valueCache;

        // The updater gets the same cache and parser, so both views of cached values stay
        // consistent.
        theNonExclusiveUpdater = new TopicUpdater(internalSession, dataTypes, valueCache, topicSelectorParser);

        // Cached values are dropped on session close, so a later session-less read returns null.
        internalSession.addListener(new ClosedSessionListener() {
            @Override
            public void onClosed() {
                clearCachedValues();
            }
        });
    }

    //-------------------------------------------------------------------------
    //  Implementation of TopicUpdateControl
    //-------------------------------------------------------------------------

    @Override
    public void registerUpdateSource(String topicPath, UpdateSource updateSource)
            throws IllegalArgumentException, SessionClosedException {

        // The protocol has no update source registration service, so the source is told that
        // the registration is unsupported.
        internalSession();
        // The receiver is evaluated before the argument, so a null updateSource fails before
        // topicPath is checked, and onError runs only when both are present.
        requireNonNull(updateSource, "updateSource is null").onError(
            requireNonNull(topicPath, "topicPath is null"), ErrorReason.UNSUPPORTED);
    }

    @Override
    public <F extends UpdateFactory> F updateFactory(Class<F> factoryType) throws IllegalArgumentException,
        UnsupportedOperationException {
        return theUpdateFactories.getFactory(factoryType);
    }

    @Override
    public Updater updater() throws SessionClosedException {
        // The same updater instance is returned on every call; nothing exclusive is claimed.
        return theNonExclusiveUpdater;
    }

    @Override
    public Object getCachedValue(String topicPath) throws IllegalArgumentException {
        // Returns null when nothing is cached for the path; a null path is rejected before the
        // lookup.
        return theValueCache.get(requireNonNull(topicPath, "topicPath is null"));
    }

    @Override
    public void removeCachedValues(String topics) throws IllegalArgumentException {
        // The string is parsed into a selector and then handled by the selector overload below.
        removeCachedValues(theTopicSelectorParser.parse(requireNonNull(topics, "topics is null")));
    }

    @Override
    public void removeCachedValues(TopicSelector topics) throws IllegalArgumentException {
        requireNonNull(topics, "topics is null");
        // A PATH selector removes the one entry keyed by its prefix directly, with no scan of the
        // whole cache; other selectors are tested against every key.
        if (topics.getType() == TopicSelector.Type.PATH) {
            theValueCache.remove(topics.getPathPrefix());
        }
        else {
            theValueCache.remove(topics);
        }
    }

    @Override
    public void clearCachedValues() {
        theValueCache.clear();
    }
}
