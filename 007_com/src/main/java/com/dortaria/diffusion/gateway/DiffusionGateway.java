package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionFactory;

import java.time.Instant;

/**
 * Globals and factories for gateway applications: the sessions with which a gateway connects
 * to a Diffusion server, and the values it reports to the server.
 */
public enum DiffusionGateway {

    /**
     * The only constant, so every static accessor shares one delegate.
     */
    GLOBALS;

    /**
     * The factory for sessions of a gateway.
     *
     * @param gatewayType the type of the gateway
     * @param gatewayId the identity of the gateway
     * @return the factory instance
     */
    public static SessionFactory sessions(String gatewayType, String gatewayId) {
        return GLOBALS.delegate.newSessionFactory(gatewayType, gatewayId);
    }

    public static Gateway.StatusItem newStatusItem(
        Gateway.StatusItem.Level level,
        Instant timestamp,
        String title,
        String description) {
        return GLOBALS.delegate.newStatusItem(level, timestamp, title, description);
    }

    public static Gateway.Operation newOperation(String name, String summary) {
        return GLOBALS.delegate.newOperation(name, summary);
    }

    public static Gateway.OperationDetail newOperationDetail(
        String description,
        String inputSchema,
        String outputSchema) {
        return GLOBALS.delegate.newOperationDetail(description, inputSchema, outputSchema);
    }

    /**
     * A service type whose services each have a configuration of their own.
     */
    public static Gateway.ServiceType newServiceType(String name, String description, String schema) {
        return GLOBALS.delegate.newServiceType(name, description, schema, false);
    }

    public static Gateway.Service newService(
        String serviceType,
        String name,
        String description,
        String configuration,
        Gateway.RequestStream requestStream) {
        return GLOBALS.delegate.newService(serviceType, name, description, configuration, requestStream);
    }

    private final Implementation delegate;

    DiffusionGateway() {
        // The implementation is loaded by name at run time, as the session globals are.
        final String defaultImplementation = "com.dortaria.diffusion.client.impl.GatewayImplementation";
        try {
            delegate = (Implementation) Class.forName(defaultImplementation).getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The contract the loaded class must fulfil, one method for each static accessor above.
     */
    public interface Implementation {

        SessionFactory newSessionFactory(String gatewayType, String gatewayId);

        Gateway.StatusItem newStatusItem(
            Gateway.StatusItem.Level level,
            Instant timestamp,
            String title,
            String description);

        Gateway.Operation newOperation(String name, String summary);

        Gateway.OperationDetail newOperationDetail(
            String description,
            String inputSchema,
            String outputSchema);

        Gateway.ServiceType newServiceType(
            String name,
            String description,
            String schema,
            boolean sharedConfig);

        Gateway.Service newService(
            String serviceType,
            String name,
            String description,
            String configuration,
            Gateway.RequestStream requestStream);
    }
}
