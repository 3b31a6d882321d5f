/*
 * Builds a server from a pico container holding the real gateway services. A gateway and a control
 * session are wired to that server through loopback service locators, which serialise every
 * request and response. The test then checks registration, rejection of a duplicate, listing,
 * detail and an echoed operation. Sessions and clients are dynamic proxies that answer only the
 * method names given to them and return null elsewhere. The server must be started before the
 * gateway registers. The control feature is resolved from session components only after
 * registration, and the server is stopped at the end.
 */
package com.dortaria.diffusion.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.utils.classloader.RegisteredImplementations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.parameters.ConstantParameter;

/**
 * Gateway control from a session: a gateway registers through its gateway feature, and a
 * control session's {@link GatewayControl} lists it and sends it requests. Both sessions reach the
 * server's {@link ServiceImplementations} and the server reaches the gateway through the command
 * serialisers, as over a connection.
 */
class GatewayControlTest {

    /**
     * Each service definition picks its command and response serialisers out of this context in
     * loopback, so every type a gateway command sends or returns must be listed here.
     */
    private static final SerialisationContext SERIALISERS = new PicoSerialisationContextBuilder()
        .add(NullSerialiser.class)
        .add(SessionIdSerialiser.class)
        .add(GatewayClientKeySerialiser.class)
        .add(GatewayClientSerialiser.class)
        .add(GatewayRegistrationResponseSerialiser.class)
        .add(GatewayClientListSerialiser.class)
        .add(GatewayClientDetailListRequestSerialiser.class)
        .add(GatewayClientDetailListSerialiser.class)
        .add(GatewayRequestSerialiser.class)
        .add(GatewayClientRequestSerialiser.class)
        .add(GatewayStatusItemSerialiser.class)
        .add(Protocol24GatewayResponseSerialiser.class)
        .build();

    @Test
    void controlSessionListsARegisteredGatewayAndSendsItARequest() throws Exception {
        // The gateway's session id is (1, 2); the control session uses (1, 3), so the two differ.
        final InternalSessionId gatewayId = new SessionIdImpl(1, 2);
        final GatewayRegistryImpl gatewayRegistry = new GatewayRegistryImpl();
        // The gateway-side service answers the server's requests from streams held in
        // gatewayRegistry. The first GatewayImpl registers into this same registry, which is how
        // the echo stream is reached; the duplicate gets its own empty registry.
        final GatewayRequestService gatewayService = new GatewayRequestService(gatewayRegistry);
        // Requests from the server to the gateway pass through this loopback, so they are
        // serialised and read back before gatewayService sees them, with a null client argument.
        final ServiceLocator toGateway = loopback((definition, request) ->
            gatewayService.onRequest(null, (GatewayRequest) request));
        // The gateway client answers getSessionId and getServiceWiring; the wiring's locator is
        // toGateway. ClientSessions below returns this client for any arguments, so any client the
        // server resolves through it is the gateway.
        final InternalClient gatewayClient = proxy(InternalClient.class, Map.of(
            "getSessionId", gatewayId,
            "getServiceWiring", proxy(ServiceWiring.class, Map.of("getServiceLocator", toGateway))));

        // With Caching each component is built once and then shared by every component that
        // depends on it.
        final MutablePicoContainer container = new DefaultPicoContainer(new Caching())
            .addComponent(ClientSessions.class, proxy(ClientSessions.class, Map.of("getInternalClient", gatewayClient)))
            .addComponent(GatewayClientSessionsImpl.class)
            .addComponent(GatewayServicesImpl.class);
        // ServiceImplementations receives the container itself as a constant parameter, so it can
        // only be added once the container exists.
        container.addComponent(ServiceImplementations.class, ServiceImplementations.class,
            new ConstantParameter(container));
        final ServiceImplementations server = container.getComponent(ServiceImplementations.class);
        // The server is started before any session sends it a request.
        server.start();

        // Together with the TestType from session(), the id gw1 forms the key
        // GatewayClientKey("TestType", "gw1") that the control session lists later.
        final Gateway gateway = new GatewayImpl(null, session(server, gatewayClient, "gw1"), gatewayRegistry);
        gateway.register(new Gateway.RequestStream() {
            @Override
            public void invokeOperation(String operationName, String input, Gateway.InvocationResponder responder) {
                responder.respond(operationName + ":" + input);
            }
        }).get(10, TimeUnit.SECONDS).complete();
        // A second gateway with the same type and id is refused. The failure arrives as the cause
        // of the ExecutionException from get, with the error code DUPLICATE_CLIENT_REGISTRATION.
        final ExecutionException duplicate = assertThrows(ExecutionException.class, () ->
            new GatewayImpl(null, session(server, gatewayClient, "gw1"), new GatewayRegistryImpl())
                .register(new Gateway.RequestStream() { }).get(10, TimeUnit.SECONDS));
        assertEquals(Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION,
            ((Gateway.GatewayRegistrationException) duplicate.getCause()).getErrorCode());

        // The control client answers only getSessionId, and session() uses it as the
        // SessionDescription for this session's requests.
        final SessionDescription controlClient = proxy(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, 3)));
        // The control session's feature, as the session's container makes it from the session components
        final MutablePicoContainer sessionComponents = new DefaultPicoContainer(new Caching())
            .addComponent(Session.class, proxy(Session.class, Map.of()))
            .addComponent(InternalSession.class, session(server, controlClient, null));
        // Each implementation registered under that path is added as a component, and the
        // container builds GatewayControl from them and from the Session and InternalSession
        // above.
        RegisteredImplementations.loadRegisteredImplementations(
            "com/dortaria/diffusion/client/impl/session-components", Object.class)
            .forEach(sessionComponents::addComponent);
        final GatewayControl control = sessionComponents.getComponent(GatewayControl.class);

        // Only the first registration succeeded, so exactly one key is listed, made from the
        // proposed type and id.
        assertEquals(List.of(new GatewayClientKey("TestType", "gw1")), control.getClients().get(10, TimeUnit.SECONDS));
        final List<GatewayControl.ClientDetail> details =
            control.getClientDetails(Set.of(), Set.of()).get(10, TimeUnit.SECONDS);
        assertEquals(1, details.size());
        // The active session id arrives as the gateway's id in string form, after passing through
        // the detail-list serialisers.
        assertEquals(gatewayId.toString(), details.get(0).getConnectedClientDetails().getActiveSessionId());
        // The gateway registered without validating first, so no configuration mode is known
        assertNull(details.get(0).getConnectedClientDetails().getConfigurationMode());
        // The call goes from control to server to gateway, each hop copied through serialisers,
        // and the stream's reply operationName:input comes back as echo:hello.
        assertEquals("echo:hello",
            control.invokeOperation(gatewayId, "echo", "hello").get(10, TimeUnit.SECONDS).getOutput());
        server.stop();
    }

    /**
     * @return the internal session of a session client whose requests the server serves for the
     *         given session
     */
    private static InternalSession session(ServiceImplementations server, SessionDescription client, String gatewayId) {
        // The raw cast lets the server's service take any request type a definition sends, and
        // client tells the server which session made the request.
        @SuppressWarnings({"unchecked", "rawtypes"})
        final ServiceLocator toServer = loopback((definition, request) ->
            ((Service) server.get(definition.getID())).onRequest(client, request));
        // When gatewayId is given, $GatewayType and $GatewayId are proposed so that the session
        // registers as gateway TestType/gw1; the control session proposes no properties.
        return proxy(InternalSession.class, Map.of(
            "getServiceLocator", toServer,
            "getProposedSessionProperties", gatewayId == null ?
                Map.of() : Map.of("$GatewayType", "TestType", "$GatewayId", gatewayId)));
    }

    /**
     * @return a service locator whose services send each request and response through the
     *         serialisers of the service's definition to the receiver
     */
    private static ServiceLocator loopback(
        BiFunction<ServiceDefinition<?, ?>, Object, CompletionStage<?>> receiver) {
        // Every reference copies the request through the definition's command serialiser before
        // the receiver sees it. It also copies the response through the response serialiser before
        // the callback gets it, so both must survive a write and read.
        return new ServiceLocator() {
            @Override
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                return (request, callback) -> {
                    try {
                        // An exception thrown while copying the request or applying the receiver
                        // goes to onFailure instead of reaching the caller.
                        receiver.apply(definition, copy(definition.commandSerialiser(SERIALISERS), request))
                            .whenComplete((response, ex) -> {
                                try {
                                    // A failed stage is passed on as it is, and a response that
                                    // fails to copy is also reported through onFailure.
                                    if (ex == null) {
                                        @SuppressWarnings("unchecked")
                                        final R r = (R) response;
                                        callback.onResponse(copy(definition.responseSerialiser(SERIALISERS), r));
                                    }
                                    else {
                                        callback.onFailure(ex);
                                    }
                                }
                                catch (IOException | RuntimeException e) {
                                    callback.onFailure(e);
                                }
                            });
                    }
                    catch (IOException | RuntimeException e) {
                        callback.onFailure(e);
                    }
                    // No cancellation handle is offered for these calls.
                    return Cancellable.NONE;
                };
            }
        };
    }

    /**
     * The receiver gets the value read back from the bytes rather than the sender's object, so a
     * serialiser that loses data changes what arrives.
     */
    private static <V> V copy(Serialiser<V> serialiser, V value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        return serialiser.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * @return an implementation of the interface whose named methods return the given values, and
     *         whose other methods do nothing
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Methods named in answers return the mapped value whatever their arguments, and toString
        // returns the interface's simple name. Any other method returns null, which makes a method
        // with a primitive return type throw NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                if (method.getName().equals("toString")) {
                    return type.getSimpleName();
                }
                return answers.get(method.getName());
            });
    }
}
