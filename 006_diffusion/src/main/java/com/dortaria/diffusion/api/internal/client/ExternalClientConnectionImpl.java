/*
 * A client-side connection to a server that builds a ClientConnectionHelper at construction time
 * and then records the connection and its details. One constructor wraps a supplied
 * ExternalClientConnection with the classic full capability set. The other makes this object its
 * own connection with capabilities chosen by the caller. The helper's connection type depends on
 * whether the VM is running as the introspector. A lost connection triggers failover only when the
 * connection details ask for automatic failover.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.comms.connection.ClientConnectionHelper;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExternalClientConnectionImpl extends ServerConnectionImpl implements ServerConnection {

    private static final Logger LOG =
        LoggerFactory.getLogger(ExternalClientConnectionImpl.class);

    /**
     * Capabilities are fixed to CLASSIC_ALL_CAPABILITIES here; use the other constructor to choose
     * them.
     */
    public ExternalClientConnectionImpl(
        final ExternalClientConnection connection,
        final ServerConnectionListener listener,
        final ConnectionDetails connectionDetails) {

        super(listener);
        // The helper is built before the connection and details are set, and it receives this
        // object while they are still unset.
        setHelper(createHelper(ConnectionCapabilities.CLASSIC_ALL_CAPABILITIES));
        setConnection(connection);
        setConnectionDetails(connectionDetails);
    }

    /**
     * Constructor. Uses configuration provided in ConnectionDetails.
     * @param listener The listener to which event notifications will be reported.
     * @param connectionDetails The client server configuration parameters.
     * @param capabilities The ConnectionCapabilities to use on this connection with the server.
     */
    public ExternalClientConnectionImpl(
        final ServerConnectionListener listener,
        final ConnectionDetails connectionDetails,
        final ConnectionCapabilities capabilities)  {

        super(listener);
        setHelper(createHelper(capabilities));
        // With no external wrapper supplied, this object acts as its own connection.
        setConnection(this);
        setConnectionDetails(connectionDetails);
    }

    private ClientConnectionHelper createHelper(final ConnectionCapabilities capabilities) {
        // The assertion only runs when assertions are enabled; otherwise a null value goes on into
        // the helper.
        assert capabilities != null: "ConnectionCapabilities are required";

        // The VM-wide introspector flag decides the connection type the helper reports, so every
        // connection created in that VM gets the same type.
        if (DiffusionVM.INSTANCE.isIntrospector()) {
            return new ClientConnectionHelper(
                InternalConnectionType.INTROSPECTOR_CLIENT, this, capabilities);
        }
        else {
            return new ClientConnectionHelper(
                InternalConnectionType.JAVA_CLIENT, this, capabilities);
        }
    }

    @Override
    public boolean handleLostConnection() {
        // Returns true only when failover() completes without throwing. It returns false when
        // automatic failover is off, or when failover throws; in that case the exception is logged
        // at warn level.
        if (getConnectionDetails().isAutoFailover()) {
            try {
                failover();
                return true;
            }
            catch (final Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("API_CLIENT_AUTO_FAILOVER_FAILED"), ex);
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public MessageSourceType getMessageSourceType() {
        return MessageSourceType.SERVER;
    }

    @Override
    public final String toString() {
        // Example: name "feed" and identity "abc" give "feed(abc)". A null name gives "Unknown",
        // and a null identity drops the parentheses, so both null gives "Unknown".
        String name = getName();
        if (name == null) {
            name = "Unknown";
        }

        StringBuilder sb = new StringBuilder(name);

        String identity = getIdentity();
        if (identity != null) {
            sb.append('(').append(identity).append(')');
        }

        return sb.toString();
    }

    @Override
    public String getClientID() {
        // The client ID is simply the identity, so it is null whenever the identity is.
        return getIdentity();
    }

}
