package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A feature that allows a session to act as a gateway client.
 * <p>
 * A gateway client registers a {@link RequestStream} with the server, through which the server sends requests
 * to the gateway client. A gateway client that manages services registers a {@linkplain ServiceRequestStream
 * service request stream} together with the {@link ServiceType}s that it supports.
 * </p>
 * <p>
 * Registration is not complete until {@link Registration#complete()} or
 * {@link ServiceRegistration#complete(List)} has been called.
 * </p>
 */
public interface Gateway extends Feature {
    /**
     * Validate the gateway client configuration with the server.
     *
     * @param configurationMode the configuration mode
     * @param hash              the configuration hash
     * @return a {@link CompletableFuture} that will be completed with the validation response
     */
    CompletableFuture<GatewayValidationResponse> validate(ConfigurationMode configurationMode, byte[] hash);

    /**
     * Register a request stream in order to act as a gateway client with an empty schema and configuration.
     *
     * @param requestStream the request stream to register; must not be a {@link ServiceRequestStream}
     * @return a {@link CompletableFuture} that will be completed with the {@link Registration}
     */
    CompletableFuture<Registration> register(RequestStream requestStream);

    /**
     * Register a request stream in order to act as a gateway client and send some configuration to the server.
     *
     * @param requestStream the request stream to register; must not be a {@link ServiceRequestStream}
     * @param schema        the schema of the configuration
     * @param configuration the initial configuration
     * @return a {@link CompletableFuture} that will be completed with the {@link Registration}
     */
    CompletableFuture<Registration> register(RequestStream requestStream, String schema, String configuration);

    /**
     * Register a request stream and service types in order to act as a gateway client that manages
     * services with an empty schema and configuration.
     *
     * @param requestStream the request stream to register.
     * @param serviceTypes  the service types to include in the registration; must not be empty and must not
     *                      contain two types with the same name
     * @return a {@link CompletableFuture} that will be completed with the {@link ServiceRegistration}
     */
    CompletableFuture<ServiceRegistration> register(ServiceRequestStream requestStream, List<ServiceType> serviceTypes);

    /**
     * Register a request stream and service types in order to act as a gateway client that manages
     * services and send some configuration to the server.
     *
     * @param requestStream the request stream to register.
     * @param serviceTypes  the service types to include in the registration; must not be empty and must not
     *                      contain two types with the same name
     * @param schema        the schema of the configuration
     * @param configuration the initial configuration
     * @return a {@link CompletableFuture} that will be completed with the {@link ServiceRegistration}
     */
    CompletableFuture<ServiceRegistration> register(
        ServiceRequestStream requestStream,
        List<ServiceType> serviceTypes,
        String schema,
        String configuration);

    /**
     * Save the configuration of the gateway client to the server.
     * <p>
     * This call may only be used once a registration has been completed.
     * </p>
     *
     * @param schema        the configuration schema
     * @param configuration the configuration
     * @return a {@link CompletableFuture} that will be completed when the configuration has been saved
     * @throws IllegalStateException if the registration has not been completed
     */
    CompletableFuture<?> saveConfiguration(String schema, String configuration);

    /**
     * A {@link Stream} that is used by a server to communicate with a gateway client.
     *
     */
    interface RequestStream extends Stream {
        /**
         * The logger.
         */
        Logger LOG = LoggerFactory.getLogger(RequestStream.class);

        /**
         * Obtain the gateway client's current configuration.
         * <p>
         * The default implementation responds with an empty schema and configuration.
         * </p>
         *
         * @param responder the {@link ConfigurationResponder}
         */
        default void getConfiguration(ConfigurationResponder responder) {
            // Both the schema and the configuration are empty strings, matching the empty
            // configuration used by register without a schema.
            responder.respond("", "");
        }

        /**
         * Obtain the gateway client's current status.
         * <p>
         * The default implementation responds with an empty list of status items.
         * </p>
         *
         * @param responder the {@link StatusResponder}
         */
        default void getStatus(StatusResponder responder) {
            // Responds with an empty list rather than failing, so a status request always succeeds
            // for a client that does not override this.
            responder.respond(Collections.emptyList());
        }

        /**
         * Get the operations supported by the gateway client.
         * <p>
         * The default implementation responds with an empty list of operations.
         * </p>
         *
         * @param responder the {@link OperationsResponder}
         */
        default void getOperations(OperationsResponder responder) {
            // Responds with an empty list rather than failing, so listing operations always
            // succeeds for a client that does not override this.
            responder.respond(Collections.emptyList());
        }

        /**
         * Get details of a gateway client specific operation.
         *
         * @param operationName the name of the operation
         * @param responder     the {@link OperationDetailResponder}
         */
        default void getOperationDetail(String operationName, OperationDetailResponder responder) {
            // Every operation name is reported as absent. The name is put into the failure message
            // as given, including null.
            responder.fail("Operation '" + operationName + "' does not exist");
        }

        /**
         * Invoke an operation on the gateway client.
         *
         * @param operationName the name of the operation
         * @param input         the operation input
         * @param responder     the {@link InvocationResponder}
         */
        default void invokeOperation(String operationName, String input, InvocationResponder responder) {
            // Every invocation fails with the same message as getOperationDetail, whatever the
            // input.
            responder.fail("Operation '" + operationName + "' does not exist");
        }

        /**
         * Close is only logged. Implementations that hold resources should override this method.
         */
        @Override
        default void onClose() {
            // Logged at debug level, so by default a normal close leaves no trace.
            LOG.debug("RequestStream closed");
        }

        /**
         * Errors are only logged. Nothing is retried or re-registered here.
         */
        @Override
        default void onError(ErrorReason errorReason) {
            // The reason is added to the message with string concatenation, so its toString form
            // is what appears in the log.
            LOG.warn("RequestStream error " + errorReason);
        }
    }

    /**
     * A {@link RequestStream} that is used by a server to communicate with a gateway client that is managing
     * services, i.e. one that is registered with a list of {@link ServiceType}s.
     *
     */
    interface ServiceRequestStream extends RequestStream {
        /**
         * Add a service.
         * <p>
         * The default implementation fails the request.
         * </p>
         *
         * @param serviceType   the service type
         * @param serviceName   the service name
         * @param description   the service description
         * @param configuration the service configuration
         * @param responder     the {@link AddServiceResponder}
         */
        default void addService(
            String serviceType, String serviceName, String description, String configuration,
            AddServiceResponder responder) {
            // A gateway client that declares service types but does not override this rejects
            // every add. The registry is then left unchanged, because it is only updated when the
            // responder's respond method is called.
            responder.fail("Adding a service is not supported");
        }

        /**
         * Update a service.
         * <p>
         * The default implementation fails the request.
         * </p>
         *
         * @param serviceType   the service type
         * @param serviceName   the service name
         * @param description   the service description
         * @param configuration the service configuration
         * @param responder     the {@link UpdateServiceResponder}
         */
        default void updateService(
            String serviceType, String serviceName, String description, String configuration,
            UpdateServiceResponder responder) {
            // Fails every update request unless it is overridden. The stored service is replaced
            // only when the responder responds.
            responder.fail("Updating a service is not supported");
        }

        /**
         * Remove a service.
         * <p>
         * The default implementation fails the request.
         * </p>
         *
         * @param serviceType the service type
         * @param serviceName the service name
         * @param responder   the {@link RemoveServiceResponder}
         */
        default void removeService(String serviceType, String serviceName, RemoveServiceResponder responder) {
            // Fails every remove request unless it is overridden.
            responder.fail("Removing a service is not supported");
        }
    }

    /**
     * The responder interface for {@link Gateway.RequestStream#getConfiguration}.
     *
     * @see RequestStream#getConfiguration(ConfigurationResponder)
     */
    interface ConfigurationResponder extends Responder {
        /**
         * Respond to the {@link Gateway.RequestStream#getConfiguration} method with the configuration of the gateway
         * client.
         *
         * @param schema        the configuration schema
         * @param configuration the configuration
         *
         * @see RequestStream#getConfiguration(ConfigurationResponder)
         */
        void respond(String schema, String configuration);
    }

    /**
     * The responder interface for {@link Gateway.RequestStream#getStatus}.
     *
     * @see RequestStream#getStatus(StatusResponder)
     */
    interface StatusResponder extends Responder {
        /**
         * Respond to the {@link Gateway.RequestStream#getStatus} method with the status of the gateway client.
         *
         * @param statusItems the status items
         *
         * @see RequestStream#getStatus(StatusResponder)
         */
        void respond(List<StatusItem> statusItems);
    }

    /**
     * The responder interface for {@link Gateway.RequestStream#getOperations}.
     *
     * @see RequestStream#getOperations(OperationsResponder)
     */
    interface OperationsResponder extends Responder {
        /**
         * Respond to the {@link Gateway.RequestStream#getOperations} method with the operations of the gateway client.
         *
         * @param operations the operations
         *
         * @see RequestStream#getOperations(OperationsResponder)
         */
        void respond(List<Operation> operations);
    }

    /**
     * The responder interface for {@link Gateway.RequestStream#getOperationDetail}.
     *
     * @see RequestStream#getOperationDetail(String,OperationDetailResponder)
     */
    interface OperationDetailResponder extends Responder {
        /**
         * Respond to the {@link Gateway.RequestStream#getOperationDetail} method with details of the operation.
         *
         * @param operationDetail the operation details
         *
         * @see RequestStream#getOperationDetail(String,OperationDetailResponder)
         */
        void respond(OperationDetail operationDetail);
    }

    /**
     * The responder interface for {@link Gateway.RequestStream#invokeOperation}.
     *
     * @see RequestStream#invokeOperation(String,String,InvocationResponder)
     */
    interface InvocationResponder extends Responder {
        /**
         * Respond to the {@link Gateway.RequestStream#invokeOperation} method with the output from the invocation of
         * the operation.
         *
         * @param output the operation output
         *
         * @see RequestStream#invokeOperation(String,String,InvocationResponder)
         */
        void respond(String output);
    }

    /**
     * The responder interface for {@link Gateway.ServiceRequestStream#addService}.
     *
     * @see ServiceRequestStream#addService(String, String, String, String, AddServiceResponder)
     */
    interface AddServiceResponder extends Responder {
        /**
         * Respond to the {@link ServiceRequestStream#addService}
         * method with a new service.
         *
         * @param service the added service
         *
         * @see ServiceRequestStream#addService(String, String, String, String, AddServiceResponder)
         */
        void respond(Service service);
    }

    /**
     * The responder interface for {@link Gateway.ServiceRequestStream#updateService}.
     *
     * @see ServiceRequestStream#updateService(String, String, String, String, UpdateServiceResponder)
     */
    interface UpdateServiceResponder extends Responder {
        /**
         * Respond to the {@link ServiceRequestStream#updateService}
         * method with a service with an updated configuration.
         *
         * @param service an updated service
         *
         * @see ServiceRequestStream#updateService(String, String, String, String, UpdateServiceResponder)
         */
        void respond(Service service);
    }

    /**
     * The responder interface for {@link Gateway.ServiceRequestStream#removeService}.
     *
     * @see ServiceRequestStream#removeService(String, String, RemoveServiceResponder)
     */
    interface RemoveServiceResponder extends Responder {
        /**
         * Respond to the {@link ServiceRequestStream#removeService(String, String, RemoveServiceResponder)}
         * method once a service has been removed.
         *
         * @see ServiceRequestStream#removeService(String, String, RemoveServiceResponder)
         */
        void respond();
    }

    /**
     * Base interface for all gateway client response handlers.
     *
     */
    interface Responder {
        /**
         * Report a failure with the supplied message.
         *
         * @param message  the failure reason
         */
        void fail(String message);
    }

    /**
     * Represents an item of gateway status.
     *
     */
    interface StatusItem {
        /**
         * Get the status item level.
         *
         * @return the {@link Level}
         */
        Level getLevel();

        /**
         * Get the status item timestamp.
         *
         * @return the {@link Instant}
         */
        Instant getTimestamp();

        /**
         * Get the status item title.
         *
         * @return the item title
         */
        String getTitle();

        /**
         * Get the status item description.
         *
         * @return the item description
         */
        String getDescription();

        /**
         * The level of a status item.
         *
         */
        enum Level {
            /**
             * Indicates the gateway client is performing normally.
             */
            GREEN,

            /**
             * Indicates the gateway client is operating in a degraded mode.
             */
            AMBER,

            /**
             * Indicates the gateway client has encountered an error and will not function until the
             * issue is addressed.
             */
            RED
        }
    }

    /**
     * Represents an operation.
     *
     */
    interface Operation {
        /**
         * Get the operation name.
         *
         * @return the operation name
         */
        String getName();

        /**
         * Get the operation summary.
         *
         * @return the operation summary
         */
        String getSummary();
    }

    /**
     * Represents the details of an operation.
     *
     */
    interface OperationDetail {
        /**
         * Get the operation description.
         *
         * @return the operation description
         */
        String getDescription();

        /**
         * Get the operation input schema.
         *
         * @return the operation input schema
         */
        String getInputSchema();

        /**
         * Get the operation output schema.
         *
         * @return the operation output schema
         */
        String getOutputSchema();
    }

    /**
     * Represents an individual service.
     *
     */
    interface Service {
        /**
         * Get the {@link ServiceDetail} for this service.
         *
         * @return the service details
         */
        ServiceDetail getDetail();

        /**
         * Get the {@link RequestStream} associated with the {@link Service}.
         * <p>
         * The {@link RequestStream} must not be a {@link ServiceRequestStream}.
         * </p>
         *
         * @return the request stream
         */
        RequestStream getRequestStream();
    }

    /**
     * Represents a single service type.
     *
     */
    interface ServiceType {
        /**
         * Get the name that identifies this {@link ServiceType}. Services of this type use it as the type
         * of their {@link ServiceId}.
         *
         * @return the service type name
         */
        String getName();

        /**
         * Get the description of this {@link ServiceType}.
         *
         * @return the description
         */
        String getDescription();

        /**
         * Get the configuration schema for services of this {@link ServiceType}.
         *
         * @return the service type schema
         */
        String getSchema();

        /**
         * Get the configuration sharing policy for this {@link ServiceType}. If {@code true}, configuration of
         * services of this type will be shared among all services of the same type. If {@code false}, each service
         * will have its own configuration.
         *
         * @return the sharing policy
         */
        boolean isSharedConfig();
    }

    /**
     * Represents the details of a service.
     *
     */
    interface ServiceDetail {
        /**
         * Get the {@link ServiceId} for this service.
         *
         * @return the service ID
         */
        ServiceId getId();

        /**
         * Get the description of this {@link ServiceDetail}.
         *
         * @return the description
         */
        String getDescription();

        /**
         * Get the configuration of this {@link ServiceDetail}.
         *
         * @return the configuration
         */
        String getConfiguration();
    }

    /**
     * Represents the identity of a service.
     *
     */
    interface ServiceId {
        /**
         * Get the service type for this service.
         *
         * @return the service type
         */
        String getType();

        /**
         * Get the service name for this service.
         *
         * @return the service name
         */
        String getName();
    }

    /**
     * Represents the result of a registration with the server.
     * <p>
     * Registration is not complete until {@link #complete()} is called.
     * </p>
     *
     */
    interface Registration extends AbstractRegistration {
        /**
         * Call this method to complete the registration procedure.
         *
         * @throws IllegalStateException if a request stream is already registered
         */
        void complete();
    }

    /**
     * Represents the result of a registration of a gateway client that manages services with the server.
     * <p>
     * Registration is not complete until {@link #complete(List)} is called.
     * </p>
     *
     */
    interface ServiceRegistration extends AbstractRegistration {
        /**
         * Call this method to complete the registration procedure whilst handing over the list of currently
         * existing services.
         *
         * @param services the existing services
         * @throws IllegalStateException if a request stream is already registered
         * @throws IllegalArgumentException if any of the services has a type that is not one of the registered
         *         {@link ServiceType}s
         * @throws IllegalArgumentException if the request stream of any of the services is a
         *         {@link ServiceRequestStream}
         * @throws IllegalArgumentException if any of the services share a {@link ServiceId} with
         *         another service
         */
        void complete(List<Service> services);
    }

    /**
     * Represents the common parts of a registration of either type with the server.
     *
     */
    interface AbstractRegistration {
        /**
         * Get the configuration schema of the gateway client.
         *
         * @return the configuration schema
         */
        String getSchema();

        /**
         * Get the configuration that the server returned for the gateway client on registration.
         *
         * @return the gateway client configuration
         */
        String getConfiguration();
    }

    /**
     * Identifies how the gateway is configured when registered.
     *
     */
    enum ConfigurationMode {
        /**
         * Configuration is static.
         */
        STATIC,

        /**
         * Configuration is dynamic.
         */
        DYNAMIC
    }

    /**
     * Validation response codes received from the Diffusion server.
     *
     */
    enum GatewayValidationResponse {
        /**
         * Gateway client configuration is valid and the gateway client should be active.
         */
        VALID_ACTIVE,

        /**
         * Gateway client configuration is valid and the gateway client should remain passive.
         */
        VALID_PASSIVE,

        /**
         * Gateway client configuration failed validation.
         */
        VALIDATION_FAILED
    }

    /**
     * Exception that indicates a registration of a gateway failed.
     *
     */
    final class GatewayRegistrationException extends SessionException {
        /**
         * Reserved for serialization.
         */
        private static final long serialVersionUID = 896937734075529711L;

        /**
         * The error code.
         */
        private final ErrorCode theErrorCode;

        /**
         * Construct a new instance.
         *
         * @param errorCode the error code
         */
        public GatewayRegistrationException(ErrorCode errorCode) {
            // The exception message is the error code's full message, which starts with the enum
            // constant name.
            super(errorCode.getMessage());
            // Kept so that callers can branch on the code rather than parse the message.
            this.theErrorCode = errorCode;
        }

        /**
         * Gets the error code.
         *
         * @return the error code
         */
        public ErrorCode getErrorCode() {
            // Never null when a non-null code was passed to the constructor.
            return theErrorCode;
        }

        /**
         * Specific error codes.
         *
         */
        public enum ErrorCode {
            /**
             * A gateway client with the same type and id already registered.
             */
            DUPLICATE_CLIENT_REGISTRATION("A gateway client with the same type and id is already registered");

            /**
             * The message associated with the error.
             */
            private final String theMessage;

            /**
             * Construct a new instance.
             *
             * @param message the message
             */
            ErrorCode(String message) {
                // This text is used only through getMessage, which prefixes it with the constant
                // name.
                this.theMessage = message;
            }

            /**
             * Gets the error message.
             *
             * @return the error message
             */
            public String getMessage() {
                // For example, DUPLICATE_CLIENT_REGISTRATION gives "DUPLICATE_CLIENT_REGISTRATION
                // : A gateway client with the same type and id is already registered".
                return name() + " : " + theMessage;
            }
        }
    }
}
