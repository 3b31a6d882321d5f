/*
 * Provides the topic update control feature for a session. Registering an update source checks the
 * path and the source for null, then hands both to UpdateSourceRegistration. updater() hands out a
 * single TopicUpdater that is created in the constructor from the internal session, data types and
 * selector parser. Every call to updater() returns that same shared instance.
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

import java.util.Objects;

/**
 * {@link TopicUpdateControl} implementation.
 */
public final class TopicUpdateControlImpl extends AbstractFeature implements TopicUpdateControl {

    /**
     * Receives every registerUpdateSource call once its arguments have been checked.
     */
    private final UpdateSourceRegistration theUpdateSourceRegistration;
    /**
     * Built once per feature instance and returned by every updater() call, so all callers share
     * it.
     */
    private final TopicUpdater theNonExclusiveUpdater;

    /**
     * Constructor.
     *
     * @param session
     * @param internalSession
     * @param updateSourceRegistration
     * @param dataTypes
     * @param topicSelectorParser
     */
    public TopicUpdateControlImpl(
        Session session,
        InternalSession internalSession,
        UpdateSourceRegistration updateSourceRegistration,
        DataTypes dataTypes,
        TopicSelectorParser topicSelectorParser) {
        super(session, internalSession);
        theUpdateSourceRegistration = updateSourceRegistration;
        theNonExclusiveUpdater = new TopicUpdater(internalSession, dataTypes, topicSelectorParser);
    }

    @Override
    public void registerUpdateSource(String topicPath, UpdateSource updateSource) throws SessionClosedException {
        // Both arguments are checked here, so a null fails before it reaches the registration
        // service.
        theUpdateSourceRegistration.registerUpdateSource(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            Objects.requireNonNull(updateSource, "updateSource is null"));
    }

    @Override
    public Updater updater() throws SessionClosedException {
        return theNonExclusiveUpdater;
    }
}
