/*
 * Provides the topic update feature for one session: update source registration is passed to the
 * registration service after null checks, and all updates go through a single TopicUpdater built
 * in the constructor from the internal session, data types and selector parser. That updater is
 * shared, so every call to updater() hands out the same instance.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.topics.sources.UpdateSourceRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java8.util.Objects;

/**
 * Implementation for {@link TopicUpdateControl}.
 *
 */
public final class TopicUpdateControlImpl extends AbstractFeature implements TopicUpdateControl {

    /**
     * Receives the update source registrations; this class adds only the null checks before
     * delegating.
     */
    private final UpdateSourceRegistration theUpdateSourceRegistration;
    private final TopicUpdater theNonExclusiveUpdater;

    /**
     * Constructor.
     * @param session the public Session
     * @param internalSession the internal session
     * @param updateSourceRegistration the registration service
     * @param dataTypes the DataTypes
     * @param topicSelectorParser the TopicSelectorParser
     */
    public TopicUpdateControlImpl(
            Session session,
            InternalSession internalSession,
            UpdateSourceRegistration updateSourceRegistration,
            DataTypes dataTypes,
            TopicSelectorParser topicSelectorParser)
    {
        super(session, internalSession);
        theUpdateSourceRegistration = updateSourceRegistration;
        // Built once here, so the set and delta services it obtains from the session are looked up
        // only at construction.
        theNonExclusiveUpdater = new TopicUpdater(internalSession, dataTypes, topicSelectorParser);
    }

    @Override
    public void registerUpdateSource(String topicPath, UpdateSource updateSource) throws SessionClosedException {
        theUpdateSourceRegistration.registerUpdateSource(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            Objects.requireNonNull(updateSource, "updateSource is null"));
    }

    @Override
    public Updater updater() throws SessionClosedException {
        // Returns the shared updater rather than creating one per call.
        return theNonExclusiveUpdater;
    }

}
