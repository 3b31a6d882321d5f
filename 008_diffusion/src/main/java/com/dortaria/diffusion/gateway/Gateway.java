package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The gateway feature.
 */
public interface Gateway extends Feature {
    /**
     * Validate the gateway configuration.
     *
     * @param configurationMode the configuration mode that the gateway was configured on Diffusion
     * @param hash the hash of the gateway configuration (the configuration value of {@link Registration} and
     *            {@link ServiceRegistration})
     * @return a future that resolves to the {@link GatewayValidationResponse}.
     */
    CompletableFuture<GatewayValidationResponse> validate(ConfigurationMode configurationMode, byte[] hash);

    /**
     * Register as a standalone gateway.
     * <p>
     * The lack of schema and configuration, defaulted to {@code ""}, means that there will be no configuration of
     * the gateway on Diffusion Server. Otherwise the gateway should be validated using
     * {@link #validate(ConfigurationMode, byte[])}.
     *
     * @param requestStream the {@link RequestStream}
     * @return a future that completes when the registration result is known.
     * @see RequestStream
     * @see #validate(ConfigurationMode, byte[])
     */
    CompletableFuture<Registration> register(RequestStream requestStream);

    /**
     * Register as a standalone gateway with static or dynamic configuration.
     * <p>
     * The gateway will receive notification, while the configuration has changed, through the
     * {@link RequestStream#getConfiguration(ConfigurationResponder)} method.
     * <p>
     * If dynamic configuration is used then {@link #saveConfiguration(String, String)} must be called to enable
     * the editing of the gateway configuration in the server user interface. If static configuration is used then
     * the configuration is fixed and the editing of the configuration will be disabled.
     *
     * @param requestStream the {@link RequestStream}
     * @param schema the configuration schema
     * @param configuration the current configuration
     * @return a future that completes when the registration result is known.
     * @see RequestStream
     * @see #saveConfiguration(String, String)
     */
    CompletableFuture<Registration> register(RequestStream requestStream, String schema, String configuration);

    /**
     * Register as a gateway with services.
     * <p>
     * The lack of schema and configuration, defaulted to {@code ""}, means that there will be no configuration of
     * the gateway on Diffusion Server. Otherwise the gateway should be validated using
     * {@link #validate(ConfigurationMode, byte[])}.
     *
     * @param requestStream the {@link ServiceRequestStream}
     * @param serviceTypes the service types available from this gateway
     * @return a future that completes when the registration result is known.
     * @see ServiceRequestStream
     * @see #validate(ConfigurationMode, byte[])
     */
    CompletableFuture<ServiceRegistration> register(ServiceRequestStream requestStream, List<ServiceType> serviceTypes);

    /**
     * Register as a gateway with services and static or dynamic configuration.
     * <p>
     * The gateway will receive notification, while the configuration has changed, through the
     * {@link RequestStream#getConfiguration(ConfigurationResponder)} method. The gateway will receive service
     * change requests through the {@link ServiceRequestStream#addService(String, String, String, String,
     * AddServiceResponder)}, {@link ServiceRequestStream#updateService(String, String, String, String,
     * UpdateServiceResponder)} and {@link ServiceRequestStream#removeService(String, String, RemoveServiceResponder)}
     * methods.
     * <p>
     * If dynamic configuration is used then {@link #saveConfiguration(String, String)} must be called to enable
     * the editing of the gateway configuration in the server user interface. If static configuration is used then
     * the configuration is fixed and the editing of the configuration will be disabled.
     *
     * @param requestStream the {@link ServiceRequestStream}
     * @param serviceTypes the service types available from this gateway
     * @param schema the configuration schema
     * @param configuration the current configuration
     * @return a future that completes when the registration result is known.
     * @see ServiceRequestStream
     * @see #saveConfiguration(String, String)
     */
    CompletableFuture<ServiceRegistration> register(
            ServiceRequestStream requestStream,
            List<ServiceType> serviceTypes,
            String schema,
            String configuration);

    /**
     * Save the gateway configuration.
     * <p>
     * This allows the Diffusion server user interface to edit the configuration of this gateway. The server will
     * ensure that the schema is valid and that the {@link ConfigurationResponder} has been invoked before the
     * user interface save operation completes.
     * <p>
     * <b>This shall only be called once the gateway has been registered.</b>
     *
     * @param schema the configuration schema
     * @param configuration the current configuration
     * @return a future that completes when the save result is known.
     */
    CompletableFuture<?> saveConfiguration(String schema, String configuration);

    /**
     * Configuration mode.
     */
    enum ConfigurationMode {
        /**
         * Configuration is static. If the configuration fails validation then the feature will be disabled.
         */
        STATIC,

        /**
         * Configuration is dynamic. If the configuration fails validation then it can be fixed using the server
         * user interface.
         */
        DYNAMIC
    }

    /**
     * The {@link #validate(ConfigurationMode, byte[])} response.
     */
    enum GatewayValidationResponse {
        /**
         * Client is valid and client should behave as an active election candidate.
         */
        VALID_ACTIVE,

        /**
         * Client is valid and client should behave as a passive election candidate.
         */
        VALID_PASSIVE,

        /**
         * Validation failed, the feature will be disabled for the client.
         */
        VALIDATION_FAILED
    }

    /**
     * A gateway registration exception.
     */
    final class GatewayRegistrationException extends SessionException {

        /**
         * Fixed so serialized instances stay readable; changing it makes earlier serialized forms
         * fail to deserialize.
         */
        private static final long serialVersionUID = 896937734075529711L;

        /**
         * Kept alongside the message so callers can branch on the code instead of parsing text.
         */
        private final ErrorCode theErrorCode;

        /**
         * @param errorCode the error code.
         */
        public GatewayRegistrationException(ErrorCode errorCode) {
            // The exception message is the code's full getMessage(), so it starts with the enum
            // name.
            super(errorCode.getMessage());
            theErrorCode = errorCode;
        }

        /**
         * @return the error code.
         */
        public ErrorCode getErrorCode() {
            return theErrorCode;
        }

        /**
         * Enumeration of gateway registration error codes.
         */
        public enum ErrorCode {
            /**
             * Duplicate registration request. A gateway with the same type and id is already registered.
             */
            DUPLICATE_CLIENT_REGISTRATION("A gateway client with the same type and id is already registered");

            private final String theMessage;

            /**
             * Each constant carries its own text, which getMessage() prefixes with the constant
             * name.
             */
            ErrorCode(String message) {
                theMessage = message;
            }

            /**
             * @return the textual message.
             */
            public String getMessage() {
                // Format is "NAME : message", e.g. "DUPLICATE_CLIENT_REGISTRATION : A gateway
                // client with the same type and id is already registered".
                return name() + " : " + theMessage;
            }
        }
    }

    /**
     * A standalone gateway registration
     */
    interface AbstractRegistration {
        /**
         * @return the configuration schema for the gateway, {@code ""} if not configurable.
         */
        String getSchema();

        /**
         * @return the configuration for the gateway, {@code ""} if not configurable.
         */
        String getConfiguration();
    }

    /**
     * A standalone gateway registration
     */
    interface Registration extends AbstractRegistration {

        /**
         * Complete the registration process. This must be called once the gateway has been configured
         * to receive requests.
         */
        void complete();

    }

    /**
     * A gateway registration with services.
     */
    interface ServiceRegistration extends AbstractRegistration {
        /**
         * Complete the registration process. This must be called once the gateway has been configured
         * to receive requests. The provided services will become active on completing the registration.
         * <p>
         * There must be one {@link Service} contained for each {@link ServiceType} that was passed to one of
         * the {@link #register(ServiceRequestStream, List, String, String)} methods.
         */
        void complete(List<Service> services);
    }

    /**
     * A service request stream.
     */
    interface ServiceRequestStream extends RequestStream {
        /**
         * Add a service.
         * <p>
         * The service will be added from the client perspective internally. The {@link AddServiceResponder} handler
         * must be called to confirm.
         *
         * @param serviceType the service type
         * @param serviceName the service name
         * @param description a user friendly description of the service
         * @param configuration the service configuration
         * @param responder the service responder
         */
        default void addService(
                String serviceType,
                String serviceName,
                String description,
                String configuration,
                AddServiceResponder responder) {

            // By default every add is refused with this reason. A gateway that supports adding
            // must override this and call responder.respond with a non-null service.
            responder.fail("Adding a service is not supported");
        }

        /**
         * Update a service.
         * <p>
         * The service will be updated in the client internally. The {@link UpdateServiceResponder} handler
         * must be called to confirm.
         *
         * @param serviceType the service type
         * @param serviceName the service name
         * @param description a user friendly description of the service
         * @param configuration the service configuration
         * @param responder the service responder
         */
        default void updateService(
                String serviceType,
                String serviceName,
                String description,
                String configuration,
                UpdateServiceResponder responder) {

            // By default every update is refused. Overriding implementations must respond with a
            // non-null service or fail the responder.
            responder.fail("Updating a service is not supported");
        }

        /**
         * Remove a service.
         * <p>
         * The service must be removed from the gateway internally. The {@link RemoveServiceResponder} handler
         * must be called to confirm.
         *
         * @param serviceType the service type
         * @param serviceName the service name
         * @param responder the service responder
         */
        default void removeService(String serviceType, String serviceName, RemoveServiceResponder responder) {

            // By default every removal is refused. Overriding implementations must call
            // responder.respond() or fail it.
            responder.fail("Removing a service is not supported");
        }

    }

    /**
     * A service type.
     */
    interface ServiceType {
        /**
         * @return the service type name.
         */
        String getName();

        /**
         * @return the service type description, {@code ""} if not set.
         */
        String getDescription();

        /**
         * @return the service type configuration schema, {@code ""} if not configurable.
         */
        String getSchema();

        /**
         * @return {@code true} if all services of this type share the same configuration.
         */
        boolean isSharedConfig();
    }

    /**
     * The detail of a specific gateway service.
     * <p>
     * Contains the {@link ServiceId} and the configuration of the service.
     */
    interface ServiceDetail {
        /**
         * @return the gateway service id for this service.
         */
        ServiceId getId();

        /**
         * @return the description, {@code ""} if not set.
         */
        String getDescription();

        /**
         * @return the service configuration, {@code ""} if not configurable.
         */
        String getConfiguration();
    }

    /**
     * An instance of a gateway service available to clients requesting the service.
     */
    interface Service {
        /**
         * @return the detail of this service.
         */
        ServiceDetail getDetail();

        /**
         * @return the {@link RequestStream} associated with this service.
         */
        RequestStream getRequestStream();
    }

    /**
     * A gateway service id.
     */
    interface ServiceId {
        /**
         * @return the service type.
         */
        String getType();

        /**
         * @return the service name.
         */
        String getName();
    }

    /**
     * A request stream.
     */
    interface RequestStream extends Stream {
        /**
         * Logger for default methods.
         */
        static final Logger LOG = LoggerFactory.getLogger(RequestStream.class);

        /**
         * Get the current configuration.
         * <p>
         * This handler will only be invoked while registering a standalone gateway.
         *
         * @param responder the configuration responder.
         */
        default void getConfiguration(ConfigurationResponder responder) {
            // By default it reports empty schema and configuration, which by the convention of
            // this interface means not configurable.
            responder.respond("", "");
        }

        /**
         * Get the status items for this gateway.
         *
         * @param responder the status responder.
         */
        default void getStatus(StatusResponder responder) {
            // By default it reports no status items rather than failing.
            responder.respond(Collections.emptyList());
        }

        /**
         * Get the operations provided by this gateway.
         *
         * @param responder the operations responder.
         */
        default void getOperations(OperationsResponder responder) {
            // By default it reports no operations rather than failing.
            responder.respond(Collections.emptyList());
        }

        /**
         * Get the details of an operation, by operation name.
         *
         * @param operationName the operation name.
         * @param responder the operation detail responder
         */
        default void getOperationDetail(String operationName, OperationDetailResponder responder) {
            // By default every operation name is treated as unknown, matching the empty list from
            // getOperations.
            responder.fail(String.format("Operation '%s' does not exist", operationName));
        }

        /**
         * Invoke an operation, by operation name, with the given input parameters.
         *
         * @param operationName the operation name.
         * @param inputParameters the input parameters.
         * @param responder the invocation responder.
         */
        default void invokeOperation(String operationName, String inputParameters, InvocationResponder responder) {
            // By default every invocation fails as unknown. An implementation that lists
            // operations must override this and getOperationDetail too.
            responder.fail(String.format("Operation '%s' does not exist", operationName));
        }

        /**
         * Supplied so implementors of a request stream need not handle close themselves.
         */
        @Override
        default void onClose() {
            // Closing is only logged at debug level, so it is invisible at default log levels.
            LOG.debug("RequestStream closed");
        }

        /**
         * Supplied so implementors need not handle errors. Overriding replaces the warning below.
         */
        @Override
        default void onError(ErrorReason errorReason) {

            // Logged at warn and otherwise ignored. Nothing is rethrown or sent back.
            LOG.warn("RequestStream error {}", errorReason);
        }
    }

    /**
     * An event responder.
     */
    interface Responder {
        /**
         * Fail the response.
         *
         * @param reason the failure reason.
         */
        void fail(String reason);
    }

    /**
     * A service configuration responder.
     */
    interface ConfigurationResponder extends Responder {

        /**
         * Respond to a configuration request with configuration.
         *
         * @param schema the schema for the configuration, {@code ""} should be specified if the gateway is not
         *            configurable.
         * @param configuration the configuration, {@code ""} should be specified if the gateway is not configurable.
         */
        void respond(String schema, String configuration);
    }

    /**
     * A status responder.
     */
    interface StatusResponder extends Responder {
        /**
         * Respond to a status request with service status items.
         *
         * @param statusItems the status items.
         */
        void respond(List<StatusItem> statusItems);
    }

    /**
     * An operations responder.
     */
    interface OperationsResponder extends Responder {
        /**
         * Response to an operations request with service operations.
         *
         * @param operations the gateway service operations.
         */
        void respond(List<Operation> operations);
    }

    /**
     * An operation detail responder.
     */
    interface OperationDetailResponder extends Responder {
        /**
         * Response to an operation detail request with operation detail.
         *
         * @param operationDetail the operation detail.
         */
        void respond(OperationDetail operationDetail);
    }

    /**
     * An invocation responder.
     */
    interface InvocationResponder extends Responder {
        /**
         * Response to an operation invocation request.
         *
         * @param output the operation output.
         */
        void respond(String output);
    }

    /**
     * An add service responder.
     */
    interface AddServiceResponder extends Responder {
        /**
         * Response to an add service request.
         *
         * @param service the service that was added, must not be {@code null}.
         */
        void respond(Service service);
    }

    /**
     * An update service responder.
     */
    interface UpdateServiceResponder extends Responder {
        /**
         * Response to an update service request.
         *
         * @param service the new service, must not be {@code null}.
         */
        void respond(Service service);
    }

    /**
     * A remove service responder.
     */
    interface RemoveServiceResponder extends Responder {
        /**
         * Response to a remove service request.
         */
        void respond();
    }

    /**
     * A service status item.
     */
    interface StatusItem {
        /**
         * The criticality of the status item.
         */
        enum Level {
            /**
             * All good.
             */
            GREEN,

            /**
             * Something is wrong.
             */
            AMBER,

            /**
             * All is lost.
             */
            RED
        }


        /**
         * @return the level.
         */
        Level getLevel();

        /**
         * @return the time stamp.
         */
        Instant getTimestamp();

        /**
         * @return the title.
         */
        String getTitle();

        /**
         * @return the description.
         */
        String getDescription();
    }

    /**
     * An enterprise gateway service operation.
     */
    interface Operation {
        /**
         * @return the name.
         */
        String getName();

        /**
         * @return the summary.
         */
        String getSummary();
    }

    /**
     * The detail of a specific operation.
     */
    interface OperationDetail {
        /**
         * @return the description.
         */
        String getDescription();

        /**
         * @return the input parameter schema.
         */
        String getInputSchema();

        /**
         * @return the output parameter schema.
         */
        String getOutputSchema();
    }

}
