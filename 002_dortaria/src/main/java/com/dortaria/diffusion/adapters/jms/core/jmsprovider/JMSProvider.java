/*
 * Wraps one JMS connection to a configured provider and reports each state change to a Reconnector
 * through setState. start creates the connection, with credentials when the config has them,
 * registers this object as its exception listener and starts it. A failed start, or a later
 * exception from the connection, sets CONNECTION_FAILED, which the reconnector can use to schedule
 * a retry, and then closes or stops the connection. Methods that read or change the connection or
 * state are synchronized on this instance. createSession needs start to have set a connection
 * first.
 */
package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

import com.dortaria.diffusion.adapters.jms.configuration.model.DestinationType;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSCredentialsConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

@ThreadSafe
public final class JMSProvider implements ExceptionListener {
    private static final Logger LOG = I18nLogger.getLogger(JMSProvider.class);

    private final ConnectionFactory connectionFactory;
    private final Reconnector reconnector;
    private final JMSProviderConfig jmsProviderConfig;
    private final AdapterServiceResetter adapterServiceResetter;
    private final String name;


    /**
     * Null until start has created a connection; start replaces it with a new connection on each
     * call.
     */
    @GuardedBy("this")
    private Connection connection;
    /**
     * Changed only through setState, so the reconnector is told of every transition.
     */
    @GuardedBy("this")
    private JMSProviderState state = JMSProviderState.NOT_CONNECTED;

    public JMSProvider(
            JMSProviderConfig providerConfig,
            ConnectionFactory connectionFactory,
            Reconnector reconnector,
            AdapterServiceResetter adapterServiceResetter
    ) {
        this.jmsProviderConfig = providerConfig;
        this.connectionFactory = connectionFactory;
        this.reconnector = reconnector;
        this.adapterServiceResetter = adapterServiceResetter;
        this.name = jmsProviderConfig.getName();
    }

    /**
     * On failure, CONNECTION_FAILED is reported before close. With ReconnectorImpl this schedules
     * a retry, and close then sets NOT_CONNECTED, which that reconnector ignores. The provider
     * therefore ends NOT_CONNECTED with a retry pending.
     */
    public synchronized void start() throws JMSException {
        try {
            connection = createConnection();
            startConnection();
        } catch (JMSException ex) {
            setState(JMSProviderState.CONNECTION_FAILED);
            try {
                // If createConnection threw, the field still holds any earlier connection, and
                // that is what gets closed.
                close();
            } catch (JMSException e) {
                LOG.warn("ADAPTERS_JMS_ERROR_CLOSING_CONNECTION", name, e);
            }
            // The original exception is rethrown so the caller sees the failure; an error during
            // close is only logged.
            throw ex;
        }
    }

    /**
     * Runs under this provider's lock, so restarting services cannot interleave with start or
     * close on the same provider.
     */
    public synchronized void restartServices() {
        adapterServiceResetter.reset(name);
    }

    public synchronized void close() throws JMSException {
        LOG.debug("Closing connection with JMSProvider {}", name);
        try {
            if (null != connection) {
                connection.close();
            }
        } finally {
            // The state is reset even if closing the connection throws.
            setState(JMSProviderState.NOT_CONNECTED);
        }
    }

    /**
     * Closes the connection for good: no reconnection is attempted afterwards.
     */
    public synchronized void shutdown() throws JMSException {
        try {
            close();
        } finally {
            // The reconnector is shut down even when close throws, so no further attempt runs
            // after shutdown.
            reconnector.shutdown();
        }
    }

    /**
     * Stops delivery but leaves the connection open; the next start creates a fresh connection
     * anyway.
     */
    public synchronized void stop() throws JMSException {
        LOG.debug("Stopping connection with JMSProvider {}",name);
        try {
            if (null != connection) {
                connection.stop();
            }
        } finally {
            setState(JMSProviderState.NOT_CONNECTED);
        }
    }

    @Override
    public synchronized void onException(JMSException ex) {
        if (LOG.isWarnEnabled()) {
            LOG.warn("ADAPTERS_JMS_EXCEPTION_FROM_JMS_PROVIDER", ex.getMessage(), ex);
        }
        // Marked failed before stopping so the reconnector acts on the failure. The NOT_CONNECTED
        // that stop then sets does not cancel the attempt under ReconnectorImpl.
        setState(JMSProviderState.CONNECTION_FAILED);
        try {
            stop();
        } catch (JMSException e) {
            LOG.warn("ADAPTERS_JMS_ERROR_CLOSING_CONNECTION", name, e);
        }
    }

    public synchronized Session createSession(TransactedMode transactedMode) throws JMSException {
        if(connection == null){
            throw new JMSException("Connection is null. Cannot create session for " + name + " JMS provider yet.");
        }
        // Passing false makes the session non-transacted, so the value from transactedMode is used
        // as the acknowledgement mode.
        return connection.createSession(false, transactedMode.getValue());
    }

    /**
     * Static and independent of provider state. A null destinationType makes the switch throw
     * NullPointerException before reaching default.
     */
    public static Destination createDestination(
            Session session,
            String destination,
            DestinationType destinationType) throws JMSException {

        switch (destinationType) {
            case QUEUE:
                return session.createQueue(destination);
            case TOPIC:
                return session.createTopic(destination);
            default:
                throw new IllegalArgumentException("Unrecognised JMS destination type found: " + destinationType);
        }
    }

    public String getName() {
        return name;
    }

    synchronized JMSProviderState getState() {
        return state;
    }

    /**
     * Called only from start while the lock is held and after connection has been set. Provider
     * metadata is fetched only when info logging is on. The listener is attached before
     * connection.start so that failures after starting reach onException.
     */
    private void startConnection() throws JMSException {
        if (LOG.isInfoEnabled()) {
            ConnectionMetaData metadata = connection.getMetaData();
            LOG.info(
                    "ADAPTERS_JMS_VERSION_DETAILS",
                    metadata.getJMSProviderName(),
                    metadata.getProviderVersion(),
                    metadata.getJMSVersion());
        }
        connection.setExceptionListener(this);
        connection.start();
        // Reported only after start succeeds. With ReconnectorImpl this cancels this provider's
        // pending attempt and resets the backoff delays.
        setState(JMSProviderState.CONNECTED);
        LOG.info("ADAPTERS_JMS_CONNECTED", name);
    }

    private Connection createConnection() throws JMSException {
        JMSCredentialsConfig jmsCredentialsConfig = jmsProviderConfig.getConnectionConfig().getCredentials();

        // A null credentials block selects the factory's no-argument connection call.
        if (jmsCredentialsConfig != null) {
            return connectionFactory.createConnection(
                    jmsCredentialsConfig.getUsername(),
                    jmsCredentialsConfig.getPassword());
        } else {
            return connectionFactory.createConnection();
        }
    }

    /**
     * Not synchronized itself, but every caller holds this provider's lock. The reconnector's
     * handler therefore runs while that lock is held.
     */
    private void setState(JMSProviderState state){
        this.state = state;
        this.reconnector.informStateChange(this, state);
    }
}
