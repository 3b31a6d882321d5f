package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4ServiceReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ServiceLocator} which works over topics.
 * Internal only.
 */
@ThreadSafe
final class V4ServiceLocator implements ServiceLocator {
    private final static Logger LOG = LoggerFactory.getLogger(V4ServiceLocator.class);

    private final InternalSession session;
    private final ServiceAdapter<InternalSession> v4ServiceAdapter;
    private final SerialisationContext commandSerialisers;
    private final ServiceAdapter.Recipient server;

    /**
     * Constructor. Adds the service adapter as a topic listener of the
     * connection.
     *
     * @param session
     *            - the session
     * @param v4ClientConnection
     *            - the connection
     * @param commandSerialisers
     *            - the serialisation context for this service locator.
     * @param server
     *            - the server
     * @param v4ServiceAdapter
     *            - the corresponding service adapter to be used in
     *            sub-services
     */
    public V4ServiceLocator(
        InternalSession session,
        V4ClientConnection v4ClientConnection,
        SerialisationContext commandSerialisers,
        ServiceAdapter.Recipient server,
        ServiceAdapter<InternalSession> v4ServiceAdapter) {

        this.server = server;
        this.session = session;
        this.v4ServiceAdapter = v4ServiceAdapter;
        this.commandSerialisers = commandSerialisers;

        // Registers the adapter under "@" on the connection, so incoming command messages reach
        // handleTopicMessage.
        v4ClientConnection.addTopicListener(
            v4ServiceAdapter,
            "@");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <C, R> ServiceReference<C, R> obtainService(
        final ServiceDefinition<C, R> definition) {

        // Each call creates a new reference and adds another session listener. Obtaining the same
        // definition twice gives two independent references.
        final V4ServiceReference<C, R> reference = new V4ServiceReference<C, R>(
            v4ServiceAdapter,
            commandSerialisers,
            definition,
            session,
            server);

        // The reference needs to know when the session is no longer available
        session.addListener(new InternalSession.InternalSessionListener() {
            @Override
            public void onSessionEvent(
                InternalSession internalSession,
                Session.State oldState,
                Session.State newState) {
                // Once the session closes, the listener removes itself so it acts only once. The
                // session then holds no listener for the reference, and the reference is made
                // unusable.
                if (newState.isClosed()) {
                    // No longer interested
                    V4ServiceLocator.this.session.removeListener(this);
                    // Prevent all further use.
                    reference.makeUnavailable();
                }
            }
        });
        LOG.trace("'{}' : Created {}",
            this,
            reference);

        return reference;
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + session + ">";
    }
}
