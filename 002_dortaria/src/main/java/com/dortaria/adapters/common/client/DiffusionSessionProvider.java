package com.dortaria.adapters.common.client;

import com.dortaria.adapters.common.config.DiffusionConfig;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to manage diffusion session and configuration. This class is responsible to create the
 * diffusion session.
 */
@ThreadSafe
public final class DiffusionSessionProvider {
    /**
     * Connection success, failure and the applied session attributes are logged here.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSessionProvider.class);

    private final DiffusionConfig diffusionConfig;
    private final ReconnectionStrategy reconnectionStrategy;
    /**
     * Not final: initializeSessionFactory keeps the factory returned by each setter, and start
     * builds on that configured factory.
     */
    private SessionFactory sessionFactory;
    /**
     * Null until start first opens a session; a failed start leaves the previous value unchanged.
     */
    @GuardedBy("this") private Session currentSession;

    public DiffusionSessionProvider(
        final DiffusionConfig diffusionConfig,
        final SessionFactory sessionFactory,
        final ReconnectionStrategy reconnectionStrategy) {

        this.diffusionConfig = diffusionConfig;
        this.sessionFactory = sessionFactory;
        this.reconnectionStrategy = reconnectionStrategy;

        // Initialize session factory from specified configuration
        initializeSessionFactory();
    }

    /**
     * Used to start the manager.
     * @param sessionListener A Listener for this Session.
     */
    public synchronized void start(final Session.Listener sessionListener) {
        try {
            // Properties, message size, reconnection strategy and listener are applied on each
            // start, on top of the settings from the constructor.
            currentSession = sessionFactory
                .properties(diffusionConfig.getProperties())
                .maximumMessageSize(diffusionConfig.getMaximumMessageSize())
                .reconnectionStrategy(reconnectionStrategy)
                .listener(sessionListener)
                .open();
            if (LOG.isInfoEnabled()) {
                LOG.info("Connected to Diffusion server with sessionId {}", currentSession.getSessionId());
            }
            // The attribute summary is built only when debug logging is on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Session attributes used are: {}", getSessionAttributes());
            }
        } catch (SessionEstablishmentException | AuthenticationException ex) {
            // The failure is logged, not rethrown; callers see it through checkIfConnected or an
            // empty getCurrentSession.
            LOG.error("Failed to connect to Diffusion server.", ex);
        }
    }

    /**
     * Used to close the Diffusion session.
     */
    public synchronized void stop() {
        // Does nothing before a successful start. The closed session stays referenced, so
        // checkIfConnected reports its closed state.
        if (currentSession != null) {
            currentSession.close();
        }
    }

    /**
     * Used to check if session is in connected state.
     * @return true if connected state.
     */
    public synchronized boolean checkIfConnected() {
        // False before any successful start, and whenever the session state is not connected.
        return (currentSession != null && currentSession.getState().isConnected());
    }

    /**
     * Used to get reference to current session.
     * @return current session.
     */
    public synchronized Optional<Session> getCurrentSession() {
        // Empty until start has opened a session.
        return Optional.ofNullable(currentSession);
    }

    /**
     * Used to get reference to topic update feature of current session.
     * @return topic update feature
     */
    public synchronized TopicUpdate getTopicUpdate() {
        // Call only after start has opened a session.
        return currentSession.feature(TopicUpdate.class);
    }

    /**
     * Used to get reference to topic control feature of current session.
     * @return topic control feature
     */
    public synchronized TopicControl getTopicControl() {
        return currentSession.feature(TopicControl.class);
    }

    /**
     * Used to get reference to topics feature of current session.
     * @return topics feature
     */
    public synchronized Topics getTopics() {
        return currentSession.feature(Topics.class);
    }

    /**
     * Used to initialize session factory with user provided configuration.
     */
    private void initializeSessionFactory() {
        String url = diffusionConfig.getUrl();
        if (url != null) {
            final DiffusionURI uri = DiffusionURI.parse(url);
            sessionFactory = sessionFactory.serverHost(uri.getHost())
                .serverPort(uri.getPort())
                .secureTransport(uri.isSecure())
                .requestPath(uri.getPath());
        }
        String principal = diffusionConfig.getPrincipal();
        if (principal != null) {
            sessionFactory = sessionFactory.principal(principal);
        }
        String password = diffusionConfig.getPassword();
        if (password != null) {
            sessionFactory = sessionFactory.password(password);
        }

        // DiffusionConfig gives these sizes defaults, so they are null only if set to null
        // explicitly.
        Integer maximumQueueSize = diffusionConfig.getMaximumQueueSize();
        if (maximumQueueSize != null) {
            sessionFactory = sessionFactory.maximumQueueSize(maximumQueueSize);
        }

        Integer inputBufferSize = diffusionConfig.getInputBufferSize();
        if (inputBufferSize != null) {
            sessionFactory = sessionFactory.inputBufferSize(inputBufferSize);
        }
        Integer outputBufferSize = diffusionConfig.getOutputBufferSize();
        if (outputBufferSize != null) {
            sessionFactory = sessionFactory.outputBufferSize(outputBufferSize);
        }
    }

    /**
     * Used only after currentSession has been assigned in start.
     */
    private String getSessionAttributes() {
        SessionAttributes sessionAttributes = currentSession.getAttributes();

        return "connectionTimeout=" + sessionAttributes.getConnectionTimeout()
            + ", inputBufferSize=" + sessionAttributes.getInputBufferSize()
            + ", outputBufferSize=" + sessionAttributes.getOutputBufferSize()
            + ", maximumMessageSize=" + sessionAttributes.getMaximumMessageSize()
            + ", reconnectionTimeout=" + sessionAttributes.getReconnectionTimeout()
            + ", recoveryBufferSize=" + sessionAttributes.getRecoveryBufferSize()
            + ", maximumQueueSize=" + sessionAttributes.getMaximumQueueSize()
            + '}';
    }
}
