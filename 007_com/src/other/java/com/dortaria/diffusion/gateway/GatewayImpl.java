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
import com.dortaria.diffusion.java7.Functions;

import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link Gateway} as a session feature.
 * <p>
 * This implementation maintains all of its state in combination with the {@link GatewayRegistry} instance that it is
 * given, which is shared with an internal component that reacts to updates requested by the server.
 * </p>
 *
 */
@ThreadSafe
public final class GatewayImpl extends AbstractFeature implements Gateway {
    /**
     * The client key used in requests.
     */
    private final GatewayClientKey theClientKey;
    /**
     * The common gateway registry.
     */
    private final GatewayRegistry theRegistry;
    /**
     * The validation service.
     */
    private final ServiceReference<GatewayValidationRequest, GatewayValidationResponse> theValidationService;
    /**
     * The register service.
     */
    private final ServiceReference<GatewayClient, GatewayRegistrationResponse> theRegistrationService;
    /**
     * The save service.
     */
    private final ServiceReference<GatewayClient, Void> theSaveConfigurationService;

    /**
     * Construct the component.
     *
     * @param session  the public {@link Session}
     * @param internal the {@link InternalSession}
     * @param registry the registry that will receive updates
     */
    public GatewayImpl(Session session, InternalSession internal, GatewayRegistry registry) {
        // All registration state lives in the shared registry; this feature only sends commands
        // and passes results to that registry.
        super(session, internal);

        this.theRegistry = registry;

        ServiceLocator services = internal.getServiceLocator();
        this.theValidationService = services.obtainService(CommonServices.GATEWAY_VALIDATION);
        this.theRegistrationService = services.obtainService(CommonServices.GATEWAY_REGISTRATION);
        this.theSaveConfigurationService = services.obtainService(CommonServices.GATEWAY_SAVE_CONFIGURATION);

        // The client key comes from the proposed session properties "$GatewayType" and
        // "$GatewayId". A missing property gives null from the map, and the key is built anyway.
        Map<String, String> sessionProperties = internal.getProposedSessionProperties();
        this.theClientKey =
            new GatewayClientKey(sessionProperties.get("$GatewayType"), sessionProperties.get("$GatewayId"));

        // When the session closes, the registry is deregistered. That closes the registered
        // request stream and every service stream, and clears the registry.
        internal.addListener(new ClosedSessionListener() {
            @Override
            public void onClosed() {
                theRegistry.deregister();
            }
        });
    }

    @Override
    public CompletableFuture<GatewayValidationResponse> validate(
        ConfigurationMode configurationMode,
        byte[] hash) {

        // Null arguments throw at once, before any command is sent. thenApply with identity adapts
        // the service's future to the declared return type.
        return theValidationService.sendCommand(
            new GatewayValidationRequest(
                theClientKey,
                Objects.requireNonNull(configurationMode, "configurationMode is null"),
                Objects.requireNonNull(hash, "hash is null"))).thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Registration> register(RequestStream requestStream) {
        // Same as the three-argument form, with an empty schema and configuration.
        return register(requestStream, "", "");
    }

    @Override
    public CompletableFuture<Registration> register(RequestStream requestStream, String schema, String configuration) {
        // Validation happens before the command is sent, so a second registration or a
        // ServiceRequestStream fails by throwing, not by failing the future. The registry is only
        // changed later, in Registration.complete, which checks again.
        theRegistry.validateRegister(requestStream);

        return theRegistrationService.sendCommand(
            new GatewayClient(
                theClientKey,
                Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(configuration, "configuration is null"))).thenApply(
                    response -> new RegistrationImpl(requestStream, response));
    }

    @Override
    public CompletableFuture<ServiceRegistration> register(
        ServiceRequestStream requestStream,
        List<ServiceType> serviceTypes) {

        // Same as the four-argument form, with an empty schema and configuration.
        return register(requestStream, serviceTypes, "", "");
    }

    @Override
    public CompletableFuture<ServiceRegistration> register(
        ServiceRequestStream requestStream,
        List<ServiceType> serviceTypes,
        String schema,
        String configuration) {

        // Rejects a null stream, a null or empty type list, duplicate type names, or an existing
        // registration, all before anything is sent.
        theRegistry.validateRegister(requestStream, serviceTypes);

        return theRegistrationService.sendCommand(
            new GatewayClient(
                theClientKey,
                Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(configuration, "configuration is null"))).thenApply(
                    response -> new ServiceRegistrationImpl(requestStream, serviceTypes, response));
    }

    @Override
    public synchronized CompletableFuture<?> saveConfiguration(String schema, String configuration) {
        // The request stream is only set once complete has been called on a registration, so a
        // registration future that completed without complete still counts as unregistered here.
        if (theRegistry.getRequestStream() != null) {
            return theSaveConfigurationService.sendCommand(
                new GatewayClient(
                    theClientKey,
                    Objects.requireNonNull(schema, "schema is null"),
                    Objects.requireNonNull(configuration, "configuration is null"))).thenApply(Functions.identity());
        } else {
            throw new IllegalStateException("Configuration may only be saved after registration");
        }
    }

    /**
     * The abstract base for all registration implementations.
     *
     */
    private abstract class AbstractRegistrationImpl implements AbstractRegistration {
        /**
         * The schema returned by the server.
         */
        private final String theSchema;
        /**
         * The configuration returned by the server.
         */
        private final String theConfiguration;

        /**
         * Create a new instance.
         *
         * @param response the {@link GatewayRegistrationResponse}
         * @throws GatewayRegistrationException if the response carries no gateway client
         */
        private AbstractRegistrationImpl(GatewayRegistrationResponse response) {
            // A null client means the server refused the registration; its error code becomes the
            // exception.
            GatewayClient client = response.getGatewayClient();
            if (client == null) {
                throw new GatewayRegistrationException(response.getErrorCode());
            }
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
     * Implementation of {@link Registration} that is returned from the
     * {@link Gateway#register(RequestStream)} method and its overloads.
     *
     */
    private final class RegistrationImpl extends AbstractRegistrationImpl implements Registration {
        /**
         * The request stream to register.
         */
        private final RequestStream theRequestStream;

        /**
         * Create a new instance.
         *
         * @param requestStream the request stream to register.
         * @param response      the {@link GatewayRegistrationResponse}
         */
        private RegistrationImpl(RequestStream requestStream, GatewayRegistrationResponse response) {
            super(response);
            theRequestStream = requestStream;
        }

        @Override
        public void complete() {
            // Throws IllegalStateException if another registration has completed since this one
            // was validated.
            theRegistry.register(theRequestStream);
        }
    }

    /**
     * Implementation of {@link ServiceRegistration} that is returned from the
     * {@link Gateway#register(ServiceRequestStream, List)} method and its overloads.
     *
     */
    private final class ServiceRegistrationImpl extends AbstractRegistrationImpl implements ServiceRegistration {
        /**
         * The request stream to register.
         */
        private final ServiceRequestStream theRequestStream;
        /**
         * The list of {@link ServiceType} to register with the request stream.
         */
        private final List<ServiceType> theServiceTypes;

        /**
         * Create a new instance.
         *
         * @param requestStream the request stream to register.
         * @param serviceTypes  the {@link ServiceType}s to register with the request stream
         * @param response      the {@link GatewayRegistrationResponse}
         */
        private ServiceRegistrationImpl(
            ServiceRequestStream requestStream,
            List<ServiceType> serviceTypes,
            GatewayRegistrationResponse response) {

            super(response);
            theRequestStream = requestStream;
            theServiceTypes = serviceTypes;
        }

        @Override
        public void complete(List<Service> services) {
            // Besides IllegalStateException, the registry throws IllegalArgumentException for an
            // invalid service. In that case it clears its types and services and stays
            // unregistered.
            theRegistry.register(theRequestStream, theServiceTypes, services);
        }
    }
}
