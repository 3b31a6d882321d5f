/*
 * Implements the gateway feature for a session. It sends validation, registration and
 * save-configuration commands to the server and keeps local state in a shared GatewayRegistry.
 * Registration takes two steps. A register call first checks the stream, and any service types,
 * with the registry, then sends the client key, schema and configuration. The returned
 * registration object's complete method then hands the stream, and any services, to the registry.
 * saveConfiguration is refused while the registry has no request stream, and closing the session
 * calls the registry's deregister.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the gateway feature.
 */
@ThreadSafe
public final class GatewayImpl extends AbstractFeature implements Gateway {
    /**
     * Sent with every command to identify this gateway; built once from the proposed session
     * properties.
     */
    private final GatewayClientKey theClientKey;
    private final GatewayRegistry theRegistry;

    private final ServiceReference<GatewayValidationRequest, GatewayValidationResponse> theValidationService;
    private final ServiceReference<GatewayClient, GatewayRegistrationResponse> theRegistrationService;
    private final ServiceReference<GatewayClient, Void> theSaveConfigurationService;

    /**
     * Constructor.
     *
     * @param outerSession the outer session.
     * @param internalSession the internal session.
     * @param registry the gateway registry.
     */
    public GatewayImpl(
        Session outerSession,
        InternalSession internalSession,
        GatewayRegistry registry) {

        super(outerSession, internalSession);

        theRegistry = registry;

        ServiceLocator services = internalSession.getServiceLocator();

        theValidationService = services.obtainService(CommonServices.GATEWAY_VALIDATION);
        theRegistrationService = services.obtainService(CommonServices.GATEWAY_REGISTRATION);
        theSaveConfigurationService = services.obtainService(CommonServices.GATEWAY_SAVE_CONFIGURATION);

        Map<String, String> sessionProperties = internalSession.getProposedSessionProperties();

        // Map.get returns null for an absent $GatewayType or $GatewayId property, and that null is
        // passed to GatewayClientKey as is.
        theClientKey = new GatewayClientKey(
            sessionProperties.get("$GatewayType"),
            sessionProperties.get("$GatewayId"));

        // Registered on the internal session so that a session close calls the registry's
        // deregister.
        ClosedSessionListener sessionClosedListener = new ClosedSessionListener() {

            @Override
            public void onClosed() {
                theRegistry.deregister();
            }
        };
        internalSession.addListener(sessionClosedListener);
    }

    @Override
    public CompletableFuture<GatewayValidationResponse> validate(ConfigurationMode configurationMode, byte[] hash) {
        // Null arguments throw NullPointerException before anything is sent; thenApply with
        // identity only returns a new future with the same result.
        return theValidationService
            .sendCommand(new GatewayValidationRequest(
                theClientKey,
                Objects.requireNonNull(configurationMode, "configurationMode is null"),
                Objects.requireNonNull(hash, "hash is null")))
            .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Registration> register(RequestStream requestStream) {
        // The empty schema and configuration mean the gateway has no configuration on the server.
        return register(requestStream, "", "");
    }

    @Override
    public CompletableFuture<Registration> register(RequestStream requestStream, String schema, String configuration) {
        // This check runs synchronously on the caller's thread, so anything it throws reaches the
        // caller directly and no command is sent.
        theRegistry.validateRegister(requestStream);
        return theRegistrationService
            .sendCommand(new GatewayClient(
                theClientKey,
                Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(configuration, "configuration is null")))
            .thenApply(response -> new RegistrationImpl(requestStream, response));
    }

    @Override
    public CompletableFuture<ServiceRegistration> register(
            ServiceRequestStream requestStream, List<ServiceType> serviceTypes) {

        return register(requestStream, serviceTypes, "", "");
    }

    @Override
    public CompletableFuture<ServiceRegistration> register(
            ServiceRequestStream requestStream,
            List<ServiceType> serviceTypes,
            String schema,
            String configuration) {
        // The service types are checked together with the stream before the command is sent.
        theRegistry.validateRegister(requestStream, serviceTypes);
        return theRegistrationService
            .sendCommand(new GatewayClient(
                    theClientKey,
                    Objects.requireNonNull(schema, "schema is null"),
                    Objects.requireNonNull(configuration, "configuration is null")))
            .thenApply(response -> new ServiceRegistrationImpl(requestStream, serviceTypes, response));
    }

    /**
     * synchronized makes concurrent saves run one at a time. In this class the registry is given a
     * stream only by the complete methods, so calling this after register but before complete
     * throws IllegalStateException.
     */
    @Override
    public synchronized CompletableFuture<?> saveConfiguration(String schema, String configuration) {
        if (theRegistry.getRequestStream() == null) {
            throw new IllegalStateException("Configuration may only be saved after registration");
        }

        return theSaveConfigurationService
            .sendCommand(new GatewayClient(
                theClientKey,
                Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(configuration, "configuration is null")))
            .thenApply(Function.identity());
    }

    /**
     * Implementation of {@link Gateway.AbstractRegistration}.
     */
    private abstract class AbstractRegistrationImpl implements AbstractRegistration {
        private final String theSchema;
        private final String theConfiguration;

        /**
         * Constructor.
         */
        private AbstractRegistrationImpl(GatewayRegistrationResponse response) {
            // A null client is treated as a failed registration. Its error code becomes a
            // GatewayRegistrationException, which fails the future built in thenApply.
            GatewayClient client = response.getGatewayClient();
            if (client == null) {
                throw new GatewayRegistrationException(response.getErrorCode());
            }
            // The schema and configuration are taken from the server's response, not from the
            // values passed to register.
            theSchema = client.getSchema();
            theConfiguration = client.getConfiguration();
        }

        @Override
        public final String getSchema() {
            return theSchema;
        }

        @Override
        public final String getConfiguration() {
            return theConfiguration;
        }
    }

    /**
     * Implementation of {@link Gateway.Registration}.
     */
    private final class RegistrationImpl extends AbstractRegistrationImpl implements Registration {
        private final RequestStream theRequestStream;

        /**
         * Constructor.
         */
        private RegistrationImpl(RequestStream requestStream, GatewayRegistrationResponse response) {
            super(response);

            theRequestStream = requestStream;
        }

        @Override
        public void complete() {
            // Until this runs, the registry has no stream from this registration, so
            // saveConfiguration throws.
            theRegistry.register(theRequestStream);
        }
    }

    /**
     * Implementation of {@link Gateway.ServiceRegistration}.
     */
    private final class ServiceRegistrationImpl extends AbstractRegistrationImpl implements ServiceRegistration {
        private final ServiceRequestStream theRequestStream;
        private final List<ServiceType> theServiceTypes;

        /**
         * Constructor.
         */
        private ServiceRegistrationImpl(ServiceRequestStream requestStream,
            List<ServiceType> serviceTypes, GatewayRegistrationResponse response) {
            super(response);

            theRequestStream = requestStream;
            theServiceTypes = serviceTypes;
        }

        @Override
        public void complete(List<Service> services) {
            // Passes the service types captured at registration together with the services
            // supplied now.
            theRegistry.register(theRequestStream, theServiceTypes, services);
        }
    }
}
