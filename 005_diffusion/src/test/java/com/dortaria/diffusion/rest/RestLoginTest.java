/*
 * Tests the login, logout and gateway control REST handlers end to end over real server components
 * wired in a PicoContainer. Before each test, a temporary home gets a system authentication store
 * with one administrator principal. The server configuration gets a web server with the gateway
 * control REST API and two authentication handlers, and the stores are started before the
 * authentication manager is built from them. Requests are in-memory HTTPRequest objects whose
 * written response completes a future; respond waits for it and splits out the status code and the
 * body. The thread pools are disposed after each test.
 */
package com.dortaria.diffusion.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.RestServiceController;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.api.internal.config.SecurityConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.api.internal.config.WebServerConfigImpl;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManagerImpl;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.gateway.GatewayClientSessionsImpl;
import com.dortaria.diffusion.gateway.GatewayServicesImpl;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.rest.gateway.GatewayRestServiceHandler;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerProvider;
import com.dortaria.diffusion.server.security.authentication.ClientAuthenticatorFactoryImpl;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.time.SystemTimeSource;
import com.dortaria.diffusion.timeout.Cancellable;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.parameters.ConstantParameter;

/**
 * The REST API of a web server, set up by {@link RestServiceController} over the server's own
 * components: a system authentication principal logs in and, with the session token it gets, lists
 * the gateway clients, and logs out once.
 */
class RestLoginTest {

    /**
     * JUnit makes a fresh directory for each test, used as the server's home.
     */
    @TempDir
    Path home;

    /**
     * Rebuilt before each test, so no session, store or pool is shared between tests.
     */
    private MutablePicoContainer container;

    @BeforeEach
    void configureRestServices() throws Exception {
        // Only the home and etc directories are real; the licence, ext and keystore paths are null
        // and there are no properties.
        final BootstrapConfig bootstrap = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        // The etc directory must exist before the store file is written into it, or writeString
        // fails.
        Files.createDirectories(home.resolve("etc"));
        // One principal, admin, with the ADMINISTRATOR role; the tests log in with this password
        // and are refused with any other.
        Files.writeString(home.resolve("etc/SystemAuthentication.store"),
            "add principal \"admin\" \"password\" [ \"ADMINISTRATOR\" ]\n");
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.setServerName("rest-test");
        // A one-thread pool named InboundThreadPool, then chosen as the inbound pool by that name.
        serverConfig.getThreads().addPool("InboundThreadPool").setSize(1);
        serverConfig.getThreads().setInboundPool("InboundThreadPool");
        // The web server named default gets a REST service with the gateway control API only.
        final WebServerConfigImpl webServer = (WebServerConfigImpl) serverConfig.addWebServer("default");
        ((RestServiceConfigImpl) webServer.setRestServiceConfig())
            .addRestApiConfig(RestServiceConfig.RestApiType.GATEWAY_CONTROL);
        final SecurityConfigImpl security = serverConfig.getSecurity();
        // A control authentication handler, whose one method returns before, comes ahead of the
        // system handler; the third test registers its control point under that name.
        security.setAuthenticationHandlers(List.of(
            (ControlAuthenticationHandlerConfig) () -> "before", new SystemAuthenticationHandlerConfigImpl()));

        // Caching makes each class component a single shared instance, so the stores, sessions and
        // pools the tests read are the ones the REST services use.
        container = new DefaultPicoContainer(new Caching())
            .addComponent(bootstrap)
            .addComponent(serverConfig)
            .addComponent(serverConfig.getThreads())
            .addComponent(security.getSystemAuthenticationHandler())
            .addComponent(serverConfig.getGeoIp())
            .addComponent(BackgroundThreadPoolImpl.class)
            .addComponent(ExecutionPoolManager.class)
            .addComponent(ServerThreadPoolManager.class)
            .addComponent(DirectoriesImpl.class)
            .addComponent(PasswordSchemesImpl.class)
            .addComponent(SecurityStoreImpl.class)
            .addComponent(SystemAuthenticationStoreImpl.class)
            .addComponent(DefaultRolesImpl.class)
            .addComponent(SessionIndexImpl.class)
            .addComponent(SessionIdGeneratorImpl.class)
            .addComponent(SessionTokenGeneratorImpl.class)
            .addComponent(SessionEventNotifiersImpl.class)
            .addComponent(GeoIPManagerImpl.class)
            .addComponent(ClientSessionsImpl.class)
            .addComponent(FixedSessionPropertiesGenerator.class)
            .addComponent(SessionMetricsImpl.class)
            .addComponent(GatewayClientSessionsImpl.class)
            .addComponent(GatewayServicesImpl.class);
        // ServiceImplementations gets the container itself as its constructor argument.
        container.addComponent(ServiceImplementations.class, ServiceImplementations.class,
            new ConstantParameter(container));
        // The stores are started here, before the authentication manager is built from them, so
        // the principal written above is loaded; the container itself is never started.
        container.getComponent(SecurityStoreImpl.class).start();
        final SystemAuthenticationStoreImpl systemAuthentication =
            container.getComponent(SystemAuthenticationStoreImpl.class);
        systemAuthentication.start();
        // Registered as an instance so the authenticator factory below and the third test share
        // one registry.
        container.addComponent(new ControlRegistryImpl(new SystemTimeSource()));
        // The authentication manager is built from the started stores, the registry and the
        // default roles, then registered for the REST services.
        container.addComponent(new AuthenticationManagerProvider().provide(
            null, security,
            new ClientAuthenticatorFactoryImpl(container.getComponent(ControlRegistryImpl.class), new RoundRobinLoadBalancer<>()),
            systemAuthentication, container.getComponent(DefaultRolesImpl.class)));
        // Must come last, as it reads the components registered above from the container.
        RestServiceController.configureRestServices(container);
    }

    @AfterEach
    void dispose() {
        // Shuts down the pools obtained through the container so their threads do not outlive the
        // test.
        container.getComponent(ServerThreadPoolManager.class).dispose();
        container.getComponent(ExecutionPoolManager.class).dispose();
        container.getComponent(BackgroundThreadPoolImpl.class).dispose();
    }

    @Test
    void principalLogsInAndRunsAGatewayControlCommandWithItsToken() throws Exception {
        // A known principal with the wrong password is refused with 401; the body serves as the
        // failure message.
        final String[] refused = respond(new LoginRestServiceHandler(),
            request("POST", "/rest/login", "Basic " + base64("admin:wrong")));
        assertEquals("401", refused[0], refused[1]);

        // A header that is no Base64 is answered, as a malformed one
        final String[] malformed = respond(new LoginRestServiceHandler(),
            request("POST", "/rest/login", "Basic %%%"));
        assertEquals("400", malformed[0], malformed[1]);
        assertTrue(malformed[1].contains("REST-ERROR-16"), malformed[1]);

        final String[] login = respond(new LoginRestServiceHandler(),
            request("POST", "/rest/login", "Basic " + base64("admin:password")));
        assertEquals("200", login[0], login[1]);
        // Keeps only the token value from the JSON body; if there is no token field the regex does
        // not match and the whole body is left, so the length check fails and shows it.
        final String token = login[1].replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // A login token is 24 characters long.
        assertEquals(24, token.length(), login[1]);

        final String[] clients = respond(new GatewayRestServiceHandler(),
            request("GET", "/rest/gateway/control/v1/clients", "Bearer " + token));
        // No gateway clients are connected, so the list is empty.
        assertEquals("200", clients[0], clients[1]);
        assertEquals("[]", clients[1]);

        // A second logout with the same token finds no session
        assertEquals("200", respond(new LoginRestServiceHandler(),
            request("DELETE", "/rest/logout", "Bearer " + token))[0]);
        final String[] again = respond(new LoginRestServiceHandler(),
            request("DELETE", "/rest/logout", "Bearer " + token));
        // The session is gone, so the answer is 404 with REST-ERROR-4 in the body.
        assertEquals("404", again[0], again[1]);
        assertTrue(again[1].contains("REST-ERROR-4"), again[1]);
    }

    /**
     * A REST session closed by a control client is closed once: its token then gives REST-ERROR-18,
     * and its logout closes nothing again.
     */
    @Test
    void aSessionClosedByAControlClientIsNotClosedAgainByItsLogout() throws Exception {
        // Logs in and keeps just the token from the body.
        final String token = respond(new LoginRestServiceHandler(),
            request("POST", "/rest/login", "Basic " + base64("admin:password")))[1]
            .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // Collects the first argument of each onSessionClose call, to count how often the session
        // is closed and why.
        final List<Object> closes = new ArrayList<>();
        // The proxy answers null for every notifier method and records only onSessionClose.
        container.getComponent(SessionEventNotifiersImpl.class).addNotifier((SessionEventNotifier) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {SessionEventNotifier.class}, (proxy, method, args) -> {
                if (method.getName().equals("onSessionClose")) {
                    closes.add(args[0]);
                }
                return null;
            }));

        // Closes the first session in the registry, as a control client would; login made it, and
        // this test creates no other.
        container.getComponent(ClientSessionsImpl.class).getClients().iterator().next()
            .close(ClientControl.CloseReason.CLOSED_BY_CONTROLLER, null);
        // The closed session's token is refused with REST-ERROR-18 in the body.
        assertTrue(respond(new GatewayRestServiceHandler(),
            request("GET", "/rest/gateway/control/v1/clients", "Bearer " + token))[1].contains("REST-ERROR-18"));
        // Logout with that token still answers 200.
        assertEquals("200", respond(new LoginRestServiceHandler(),
            request("DELETE", "/rest/logout", "Bearer " + token))[0]);
        // Exactly one close, with the controller's reason: logout did not close the session a
        // second time.
        assertEquals(List.of(ClientControl.CloseReason.CLOSED_BY_CONTROLLER), closes);
    }

    /**
     * A control authentication handler answers on its control session's thread, after the login's
     * authentication call has returned: a login it leaves to the system handler gets a token.
     */
    @Test
    void aLoginAControlAuthenticationHandlerAnswersLaterGetsAToken() throws Exception {
        // Runs each task 200 ms later on another thread, so the handler's answer arrives after the
        // authentication call has returned.
        final Executor later = CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS);
        // Every service obtained through this locator answers ABSTAIN after the delay and returns
        // Cancellable.NONE at once.
        final ServiceLocator locator = new ServiceLocator() {
            // The cast is unchecked because the locator is generic in the response type R.
            @SuppressWarnings("unchecked")
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                return (request, callback) -> {
                    later.execute(() -> callback.onResponse((R) AuthenticatorResponse.ABSTAIN));
                    return Cancellable.NONE;
                };
            }
        };
        // Adds the locator to the default group of the global AUTHENTICATOR control point named
        // before, the handler the configuration lists first.
        container.getComponent(ControlRegistryImpl.class)
            .<AuthenticatorRequest, AuthenticatorResponse>ensureGlobalControlPoint(CommonServices.AUTHENTICATOR, "before")
            .addToPool(ControlGroup.DEFAULT, new ServiceWiring() {
                // The wiring supplies the locator only; it has no conversations and ignores
                // replacement.
                public ConversationSet getConversations() { return null; }
                public void replaceConversationSet(Throwable throwable) { }
                public ServiceLocator getServiceLocator() { return locator; }
            }, locator);

        final String[] login = respond(new LoginRestServiceHandler(),
            request("POST", "/rest/login", "Basic " + base64("admin:password")));
        // The abstain leaves the decision to the system handler, which accepts the principal.
        assertEquals("200", login[0], login[1]);
    }

    private static String base64(String text) {
        // Basic credentials are user:password encoded as UTF-8, then Base64.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the status code and the body of the handler's answer
     */
    private static String[] respond(RestServiceHandler handler, Request request) throws Exception {
        // The handler may answer on another thread; the future completes when the request writes
        // its response or is closed, and the wait gives up after ten seconds.
        handler.handleHTTPRequest(request);
        final String response = request.theResponse.get(10, TimeUnit.SECONDS);
        // The body follows the first blank line, the CRLF pair that ends the headers.
        final String body = response.substring(response.indexOf("\r\n\r\n") + 4);
        // The status code is the second whitespace-separated token of the status line, so HTTP/1.1
        // 200 OK gives 200.
        return new String[] {response.split("\\s")[1], body};
    }

    private static Request request(String method, String path, String authorization) {
        return new Request(method, path, authorization);
    }

    /**
     * An in-memory request with a fixed method and path and one header; its response is kept as
     * text in theResponse.
     */
    private static final class Request implements HTTPRequest {
        private final String theMethod;
        private final String thePath;
        private final String theAuthorization;
        private final CompletableFuture<String> theResponse = new CompletableFuture<>();

        Request(String method, String path, String authorization) {
            theMethod = method;
            thePath = path;
            theAuthorization = authorization;
        }

        public String getMethodName() { return theMethod; }
        /**
         * The URL is the path on localhost.
         */
        public String getURL() { return "http://localhost" + thePath; }
        public String getPath() { return thePath; }
        public String getHeader(String name) { return getHeaders().get(name); }
        /**
         * The only header is authorization, keyed in lower case; getHeader finds it only by that
         * exact name, and Map.of throws NullPointerException if the value is null.
         */
        public Map<String, String> getHeaders() { return Map.of("authorization", theAuthorization); }
        public String getRemoteAddress() { return "127.0.0.1"; }
        /**
         * This request has no parameters, no content and a zero timestamp.
         */
        public String getParameter(String name) { return null; }
        public byte[] getContent() { return null; }
        public long getTimestamp() { return 0; }
        /**
         * Completes the response with closed, so respond stops waiting if the request is closed
         * without an answer; only the first completion of the future counts.
         */
        public void close() { theResponse.complete("closed"); }

        public void writeResponse(ByteBuffer buffer) {
            // Decodes the buffer's remaining bytes as UTF-8; as only the first completion counts,
            // only the first write is kept.
            theResponse.complete(StandardCharsets.UTF_8.decode(buffer).toString());
        }
    }
}
