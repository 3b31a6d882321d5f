package com.dortaria.diffusion.gateway;

import java.util.List;

/**
 * Holds what a gateway session has registered with the server: its request stream, its
 * service types and its services.
 */
public interface GatewayRegistry {

    /**
     * Checks that a plain request stream could be registered.
     *
     * @param requestStream the stream
     * @throws IllegalStateException if a stream is already registered
     */
    void validateRegister(Gateway.RequestStream requestStream);

    /**
     * Registers a plain request stream.
     *
     * @param requestStream the stream
     */
    void register(Gateway.RequestStream requestStream);

    /**
     * Checks that a service request stream and its service types could be registered.
     *
     * @param requestStream the stream
     * @param serviceTypes the service types it serves
     */
    void validateRegister(
        Gateway.ServiceRequestStream requestStream,
        List<Gateway.ServiceType> serviceTypes);

    /**
     * Registers a service request stream with its service types and services.
     *
     * @param requestStream the stream
     * @param serviceTypes the service types it serves
     * @param services the services already running
     */
    void register(
        Gateway.ServiceRequestStream requestStream,
        List<Gateway.ServiceType> serviceTypes,
        List<Gateway.Service> services);

    /**
     * @return the registered stream, or null
     */
    Gateway.RequestStream getRequestStream();

    /**
     * @return the registered service types
     */
    List<Gateway.ServiceType> getServiceTypes();

    /**
     * @param serviceType a service type name
     * @return true if it is registered
     */
    boolean hasServiceType(String serviceType);

    /**
     * @param serviceId a service identifier
     * @return true if the service is registered
     */
    boolean hasService(Gateway.ServiceId serviceId);

    /**
     * @return the registered services
     */
    List<Gateway.Service> getServices();

    /**
     * @param serviceId a service identifier
     * @return the request stream of the service, or null
     */
    Gateway.RequestStream getServiceRequestStream(Gateway.ServiceId serviceId);

    /**
     * @param service the service to add
     */
    void addService(Gateway.Service service);

    /**
     * @param service the service to put in place of the one with its identifier
     */
    void replaceService(Gateway.Service service);

    /**
     * @param serviceId the identifier of the service to remove
     */
    void removeService(Gateway.ServiceId serviceId);

    /**
     * Removes all that is registered.
     */
    void deregister();
}
