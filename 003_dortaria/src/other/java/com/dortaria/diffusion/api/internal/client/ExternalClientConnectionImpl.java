package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.comms.connection.ClientConnectionHelper;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a connection, as seen from an external client.
 *
 */
public final class ExternalClientConnectionImpl extends ServerConnectionImpl {

    /**
     * Logger instance.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ExternalClientConnectionImpl.class);

    /**
     * Constructor
     *
     * @param connection the external client connection
     * @param listener the server connection listener
     * @param connectionDetails the connection details
     */
    public ExternalClientConnectionImpl(
        ExternalClientConnection connection,
        ServerConnectionListener listener,
        ConnectionDetails connectionDetails) {

        super(listener);
        setConnection(connection);
        setConnectionDetails(connectionDetails);
    }

    /**
     * {@inheritDoc}
     * <P>
     * Overridden to create an Introspector or Client
     * helper as appropriate.
     */
    @Override
    protected ClientConnectionHelper createHelper() {

        // The helper type code depends on whether this VM is an introspector; any other VM gets
        // the client code.
        if (DiffusionVM.INSTANCE.isIntrospector()) {
            return new ClientConnectionHelper((byte) 31, this);
        }
        return new ClientConnectionHelper((byte) 21, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleLostConnection() {

        // Recovery is attempted only when auto failover is enabled. True is returned only if
        // failover() completes without throwing.
        if (getConnectionDetails().isAutoFailover()) {
            try {
                failover();
                return true;
            } catch (Exception ex) {
                // A failed failover is logged as a warning and reported as false rather than
                // rethrown.
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("API_CLIENT_AUTO_FAILOVER_FAILED"), ex); //$NON-NLS-1$
                }
                return false;
            }
        }
        return false;
    }
}
