/*
 * Answers the requests a Diffusion server's gateway sends for this adapter: configuration, status,
 * operations, and adding, updating or removing services. register must run first; it takes the
 * Gateway feature from the session, registers this stream with the known service types, and on the
 * first completed registration builds services from the configuration the server returns.
 * Operation requests go through an optional OperationsHandler set separately, and each successful
 * service change is followed by saving the full schema and configuration through the stored
 * gateway. The gateway and handler fields are read and written under this object's lock.
 */
package com.dortaria.adapters.common.gateway;

import com.dortaria.adapters.common.config.ConfigRegister;
import com.dortaria.adapters.common.gateway.operations.OperationsHandler;
import com.dortaria.adapters.common.gateway.services.GatewayServiceRegister;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandler;
import com.dortaria.adapters.common.gateway.services.ServiceTypeRegister;
import com.dortaria.adapters.common.gateway.status.StatusCollector;
import com.dortaria.adapters.common.util.StringUtil;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles service requests sent by the server's gateway.
 * This is responsible to register the adapter with server's gateway, fetch status, fetch operations,
 * fetch operation details, perform operation and receive adapter's configuration.
 */
@ThreadSafe
public final class ServiceRequestStreamImpl implements Gateway.ServiceRequestStream {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceRequestStreamImpl.class);

    private final ConfigRegister configRegister;
    private final StatusCollector statusCollector;
    private final ServiceTypeRegister serviceTypeRegister;
    private final GatewayServiceRegister gatewayServiceRegister;
    /**
     * True until the first registration completes; it decides both whether the initial
     * configuration is offered and whether services are built from the server's configuration.
     */
    private final AtomicBoolean initialStartup = new AtomicBoolean(true);
    private final String initialConfiguration;
    /**
     * Set by register or setGateway; sendUpdatedConfigToServer calls it directly, so one of those
     * must have run before any service is added, updated or removed.
     */
    @GuardedBy("this") private Gateway gateway;
    @GuardedBy("this") private OperationsHandler operationsHandler;

    public ServiceRequestStreamImpl(
            final ConfigRegister configRegister,
            final StatusCollector statusCollector,
            final ServiceTypeRegister serviceTypeRegister,
            final GatewayServiceRegister gatewayServiceRegister,
            final String initialConfiguration) {

        this.configRegister = configRegister;
        this.statusCollector = statusCollector;
        this.serviceTypeRegister = serviceTypeRegister;
        this.gatewayServiceRegister = gatewayServiceRegister;
        this.initialConfiguration = initialConfiguration;
    }

    /**
     * Used to register gateway features and services.
     */
    public synchronized CompletableFuture<Void> register(final Session session) {
        LOG.debug("Registering gateway features and services");

        gateway = session.feature(Gateway.class);

        CompletableFuture<Gateway.ServiceRegistration> serviceRegistrationCf;
        // The schema and initial configuration are offered only when the initial configuration
        // string is non-empty and no registration has completed yet; on later calls, such as for a
        // new session, only the service types are sent.
        if (!StringUtil.isEmpty(initialConfiguration) && initialStartup.get()) {
            // provide initial configuration on initial start only
            serviceRegistrationCf = gateway.register(
                this,
                serviceTypeRegister.getAll(),
                configRegister.getSchema(),
                initialConfiguration);
        } else {
            serviceRegistrationCf = gateway.register(this, serviceTypeRegister.getAll());
        }

        return serviceRegistrationCf.thenAccept(serviceRegistration -> {
          // compareAndSet lets exactly one completed registration build services from the server's
          // configuration, even if register runs again for a later session; a failure there is
          // logged and registration still completes with whatever services are already registered.
          if (initialStartup.compareAndSet(true, false)) {
            try {
              gatewayServiceRegister.registerServices(serviceRegistration.getConfiguration());
              LOG.debug("Completed registering services from configuration.");
            } catch (Exception ex) {
              LOG.error("Failed to register services for {} session", session, ex);
            }
          }

          // Reports the current services back to the server on every registration, so services
          // built the first time are announced again after re-registering.
          serviceRegistration.complete(gatewayServiceRegister.getAll());

          if (LOG.isDebugEnabled()) {
            LOG.debug("Gateway service registration complete with {} configuration in server.",
                serviceRegistration.getConfiguration());
          }
        });
    }

    @Override
    public void getConfiguration(final Gateway.ConfigurationResponder responder) {
        responder.respond(configRegister.getSchema(), configRegister.getConfig());
    }

    @Override
    public void getStatus(final Gateway.StatusResponder statusResponder) {
        statusResponder.respond(statusCollector.getStatuses());
    }

    @Override
    public void getOperations(final Gateway.OperationsResponder responder) {

        // Read through the synchronized getter so a handler set on another thread is seen; with
        // none set the server gets an empty list rather than a failure.
        final OperationsHandler handler = getOperationsHandler();
        if (handler == null) {
            responder.respond(Collections.emptyList());
        } else {
            responder.respond(handler.getOperations());
        }
    }

    @Override
    public void getOperationDetail(final String operationName, final Gateway.OperationDetailResponder responder) {
        final OperationsHandler handler = getOperationsHandler();
        // A missing handler and an unknown operation name both end in the same failure, e.g.
        // "Operation detail for 'restart' not found."
        final Gateway.OperationDetail operationDetail =
            handler == null ? null : handler.getOperationDetail(operationName);
        if (operationDetail == null) {
            responder.fail("Operation detail for '" + operationName + "' not found.");
        } else {
            responder.respond(operationDetail);
        }
    }

    @Override
    public void invokeOperation(final String operationName, final String input,
            final Gateway.InvocationResponder responder) {
        LOG.debug("Received request to invoke '{}' operation", operationName);
        try {
            // Any exception, including the NullPointerException when no handler is set, is logged
            // and sent back as a failure carrying the exception's message, which may be null.
            responder.respond(getOperationsHandler().invoke(operationName, input));
        } catch (final Exception ex) {
            LOG.error("Error occurred while invoking operation {}", operationName, ex);
            responder.fail(ex.getMessage());
        }
    }

    @Override
    public void onClose() {
        LOG.debug("AdapterRequestStream is closed");
    }

    @Override
    public void onError(final ErrorReason errorReason) {
        LOG.info("Error occurred in AdapterRequestStream {}", errorReason);
    }

    /**
     * Used to set operations handler. If not set, this register adapter to server gateway without provide any
     * operations.
     *
     * @param operationsHandler handler providing and invoking operations
     */
    public synchronized void setOperationsHandler(final OperationsHandler operationsHandler) {
        this.operationsHandler = operationsHandler;
    }

    private synchronized OperationsHandler getOperationsHandler() {
        return operationsHandler;
    }

    @Override
    public void addService(
            final String serviceType,
            final String serviceName,
            final String description,
            final String configuration,
            final Gateway.AddServiceResponder responder) {

        try {
            // The handler for the requested type comes from serviceTypeRegister; whatever it or
            // the handler throws, for an unknown type or bad configuration, lands in the catch
            // below and becomes a failure response.
            final ServiceRequestHandler serviceRequestHandler = serviceTypeRegister.get(serviceType);
            final Gateway.Service service = serviceRequestHandler.addService(serviceName, description, configuration);

            LOG.info("Added service {} for {} type", serviceName, serviceType);
            responder.respond(service);

            // The configuration is saved only after the responder has been answered and only when
            // the add succeeded; the save runs asynchronously, so its outcome never reaches this
            // responder.
            sendUpdatedConfigToServer();
        } catch (final Exception ex) {
            LOG.error("Failed to add service: {} of type {}", serviceName, serviceType, ex);
            responder.fail(ex.getMessage());
        }
    }

    @Override
    public void updateService(
            final String serviceType,
            final String serviceName,
            final String description,
            final String configuration,
            final Gateway.UpdateServiceResponder responder) {

        try {
            final ServiceRequestHandler serviceRequestHandler = serviceTypeRegister.get(serviceType);
            final Gateway.Service service =
                serviceRequestHandler.updateService(serviceName, description, configuration);

            LOG.info("Updated service {} for {} type", serviceName, serviceType);
            responder.respond(service);

            // Same order as addService: answer the responder first, then push the changed
            // configuration.
            sendUpdatedConfigToServer();

        } catch (final Exception ex) {
            LOG.error("Failed to update service: {} of type {}", serviceName, serviceType, ex);
            responder.fail(ex.getMessage());
        }
    }

    @Override
    public void removeService(
            final String serviceType,
            final String serviceName,
            final Gateway.RemoveServiceResponder responder) {

        try {
            final ServiceRequestHandler serviceRequestHandler = serviceTypeRegister.get(serviceType);
            serviceRequestHandler.removeService(serviceName);

            LOG.info("Removed service {} for {} type", serviceName, serviceType);
            responder.respond();

            sendUpdatedConfigToServer();
        } catch (final Exception ex) {
            LOG.error("Failed to remove service: {} of type {}", serviceName, serviceType, ex);
            responder.fail(ex.getMessage());
        }
    }

    /**
     * Sends the whole schema and current configuration, not just the change; the returned future
     * is not waited on, and a failed save is only logged.
     */
    private synchronized void sendUpdatedConfigToServer() {
        gateway.saveConfiguration(configRegister.getSchema(), configRegister.getConfig())
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Error occurred when sending updated configuration to gateway server", ex);
                } else {
                    LOG.debug("Sent updated configuration to server");
                }
            });
    }

    /**
     * Replaces the gateway used by sendUpdatedConfigToServer without running a registration; only
     * code in this package can call it.
     */
    synchronized void setGateway(final Gateway gateway) {
        this.gateway = gateway;
    }
}
