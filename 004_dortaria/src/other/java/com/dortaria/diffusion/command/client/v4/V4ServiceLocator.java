/*
 * Hands out ServiceReference objects for service definitions on one session. obtainService looks
 * up the command and response serialiser classes for the definition, the JAVA client type and the
 * session's protocol version byte. If no pair is found, it returns one shared reference that fails
 * every request. Otherwise it builds a new V4ServiceReference that joins the adapter, the two
 * serialisers, the session and the Sender.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.UnsupportedServiceRequestException;
import com.dortaria.diffusion.command.serialisers.SerialiserVersionLookup;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4ServiceReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service locator for v4 services.
 *
 */
@ThreadSafe
final class V4ServiceLocator implements ServiceLocator {

    private static final Logger LOG = LoggerFactory.getLogger(V4ServiceLocator.class);

    /**
     * Shared fallback for unsupported services: sendCommand reports
     * UnsupportedServiceRequestException to the callback and returns Cancellable.NONE, while
     * sendCommandOneWay throws.
     */
    private final static ServiceReference<?, ?> UNSUPPORTED_SERVICE_REFERENCE =
        new ServiceReference<Object, Object>() {

            @Override
            public <RR extends Object> Cancellable sendCommand(Object request, ReferenceCallback<RR> callback) {
                callback.onFailure(new UnsupportedServiceRequestException());
                return Cancellable.NONE;
            }

            @Override
            public void sendCommandOneWay(Object request) {
                throw new UnsupportedOperationException();
            }
        };

    private final InternalSession session;
    private final ServiceAdapter<?, InternalSession> v4ServiceAdapter;
    private final SerialiserVersionLookup serialiserLookup;
    private final SerialisationContext commandSerialisers;
    private final Sender server;

    V4ServiceLocator(InternalSession session,
                     SerialiserVersionLookup serialiserLookup,
                     SerialisationContext commandSerialisers,
                     Sender server,
                     ServiceAdapter<?, InternalSession> v4ServiceAdapter) {

        this.server = server;
        this.session = session;
        this.v4ServiceAdapter = v4ServiceAdapter;
        this.serialiserLookup = serialiserLookup;
        this.commandSerialisers = commandSerialisers;
    }

    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {

        // session.getProtocolVersion() is dereferenced here, so it must already be set (the
        // session sets it in connect) before any service is obtained. A null result means this
        // service has no serialisers for that version.
        Pair<Class<? extends Serialiser<C>>, Class<? extends Serialiser<R>>> version =
            serialiserLookup.serialisersFor(definition, ClientSummary.ClientType.JAVA, session.getProtocolVersion().asByte());

        if (version == null) {
            LOG.warn("Session {} attempted to obtain unsupported service {}", session, definition); //$NON-NLS-1$
            // A single instance serves every type pair. Its methods never touch a request or
            // result value, so the cast to ServiceReference<C, R> changes nothing about how it
            // behaves.
            @SuppressWarnings("unchecked")
            final ServiceReference<C, R> unsupportedServiceReference =
                (ServiceReference<C, R>) UNSUPPORTED_SERVICE_REFERENCE;
            return unsupportedServiceReference;
        }

        // Serialiser instances come from the serialisation context by class. A new reference is
        // created on every call; nothing is cached here.
        final Serialiser<C> commandSerialiser = commandSerialisers.getInstance(version.getFirst());
        final Serialiser<R> responseSerialiser = commandSerialisers.getInstance(version.getSecond());

        // Each reference receives the session's protocol version as it stood when obtainService
        // was called.
        ServiceReference<C, R> reference =
            new V4ServiceReference<C, R>(
                v4ServiceAdapter,
                definition,
                commandSerialiser,
                responseSerialiser,
                session,
                server,
                session.getProtocolVersion());
        LOG.trace("'{}' : Created {}", this, reference); //$NON-NLS-1$

        return reference;
    }

    @Override
    public String toString() {
        // Identifies the locator by its session's string form.
        return "ServiceLocator<" //$NON-NLS-1$
             +  session
             + ">"; //$NON-NLS-1$
    }
}
