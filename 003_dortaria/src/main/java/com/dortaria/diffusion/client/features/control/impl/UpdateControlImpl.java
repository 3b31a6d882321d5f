/*
 * Lets a session attach a topic source to a topic path. The path and source are validated, the
 * session is checked as open, and the pair is passed to the topic source registration given at
 * construction, which does the actual registering. It also hands out fresh update option builders.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.topics.sources.TopicSourceRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.types.UpdateOptionsImpl;

/**
 * Implementation of {@link TopicUpdateControl}.
 */
public class UpdateControlImpl extends AbstractFeature implements
        TopicUpdateControl {
    /**
     * Set once in the constructor and used by every addTopicSource call on this feature.
     */
    private TopicSourceRegistration topicSourceRegistration;

    /**
     * Constructor.
     *
     * @param session the session object
     * @param internalSession the session's feature context
     * @param topicSourceRegistration the topic source that will register topic
     * sources with the server
     */
    public UpdateControlImpl(
            Session session,
            InternalSession internalSession,
            TopicSourceRegistration topicSourceRegistration) {
        super(session, internalSession);
        this.topicSourceRegistration = topicSourceRegistration;
    }

    @Override
    public void addTopicSource(
            String topicPath, TopicSource topicSource)
            throws IllegalArgumentException, SessionClosedException {

        // Both null and the empty string are rejected, so a registration never receives a blank
        // path.
        if (topicPath == null || topicPath.isEmpty()) {
            throw new IllegalArgumentException("Null or empty topic path");
        }

        if (topicSource == null) {
            throw new IllegalArgumentException("Null topic source");
        }

        // Checks run in the order path, source, then session state, so bad arguments give an
        // IllegalArgumentException even on a closed session.
        getInternalSession().checkNotClosed();

        topicSourceRegistration.registerTopicSource(topicPath, topicSource);
    }

    @Override
    public UpdateOptions.Builder updateOptionsBuilder() {
        // Each call returns a new builder, so callers never share builder state.
        return new UpdateOptionsImpl.Builder();
    }
}
