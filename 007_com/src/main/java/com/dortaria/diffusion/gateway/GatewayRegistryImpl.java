/*
 * Holds one gateway registration under this object's lock: a single request stream, its declared
 * service types keyed by name in insertion order, and its services sorted by type and then name.
 * The validateRegister overloads only check arguments and current state, while the register
 * overloads store them. Services can later be added, replaced or removed, but only under a
 * declared type, and their streams must not be ServiceRequestStreams. deregister closes every
 * stream and empties the maps, so a new registration can follow.
 */
package com.dortaria.diffusion.gateway;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import java8.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A basic implementation of {@link GatewayRegistry}.
 * <p>
 * This class is thread safe.
 * </p>
 *
 */
@ThreadSafe
public final class GatewayRegistryImpl implements GatewayRegistry {
    /**
     * The registered {@link Gateway.RequestStream}.
     */
    @GuardedBy("this")
    private Gateway.RequestStream theRequestStream = null;
    /**
     * The registered {@link Gateway.ServiceType}s, by name.
     */
    @GuardedBy("this")
    private final Map<String, Gateway.ServiceType> theServiceTypes = new LinkedHashMap<>();
    /**
     * The registered {@link Gateway.Service}s, by {@link Gateway.ServiceId}.
     */
    @GuardedBy("this")
    private final Map<Gateway.ServiceId, Gateway.Service> theServices =
        new TreeMap<>(new Comparator<Gateway.ServiceId>() {
        @Override
        public int compare(Gateway.ServiceId id1, Gateway.ServiceId id2) {
            // Orders by type first and breaks ties by name, so ("a","z") sorts before ("b","a");
            // the TreeMap treats two ids with equal type and name as one key.
            int compareType = id1.getType().compareTo(id2.getType());
            return compareType == 0 ? id1.getName().compareTo(id2.getName()) : compareType;
        }
    });

    @Override
    public synchronized void validateRegister(Gateway.RequestStream requestStream) {
        // Nothing is stored here; because this check comes before the null check, a null argument
        // while registered gives IllegalStateException.
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        if (Objects.requireNonNull(requestStream, "requestStream is null") instanceof Gateway.ServiceRequestStream) {
            throw new IllegalArgumentException(
                "This method cannot be used to register a ServiceRequestStream");
        }
    }

    @Override
    public synchronized void register(Gateway.RequestStream requestStream) {
        // This overload does not repeat validateRegister's null and ServiceRequestStream checks.
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        theRequestStream = requestStream;
    }

    @Override
    public synchronized void validateRegister(
        Gateway.ServiceRequestStream requestStream,
        List<Gateway.ServiceType> serviceTypes) {

        // Unlike the other overload, a null stream is rejected before the registered state is
        // checked.
        Objects.requireNonNull(requestStream, "requestStream is null");
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        if (Objects.requireNonNull(serviceTypes, "serviceTypes is null").isEmpty()) {
            throw new IllegalArgumentException("At least one service type must be registered");
        }

        // The map is local and thrown away, serving only to find repeated names; for types named
        // "x","y","x" the third throws.
        final Map<String, Gateway.ServiceType> typeMap = new HashMap<>();
        serviceTypes.forEach(type -> {
            String typeName = type.getName();
            if (typeMap.putIfAbsent(typeName, type) != null) {
                throw new IllegalArgumentException("Duplicate service type '" + typeName + "'");
            }
        });
    }

    @Override
    public synchronized void register(
        Gateway.ServiceRequestStream requestStream,
        List<Gateway.ServiceType> serviceTypes,
        List<Gateway.Service> services) {

        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        Objects.requireNonNull(services, "services is null");

        // Types are stored before services are checked, since each service's type is looked up in
        // theServiceTypes; a repeated name keeps the last type.
        serviceTypes.forEach(type -> theServiceTypes.put(type.getName(), type));
        services.forEach(service -> {
            Gateway.ServiceId serviceId = service.getDetail().getId();
            if (service.getRequestStream() instanceof Gateway.ServiceRequestStream) {
                // clear() drops the types and any services stored so far, so a failure leaves both
                // maps empty; streams of services already stored are not closed.
                clear();
                throw new IllegalArgumentException(
                    "Request stream for service '" + serviceId + "' must not be a ServiceRequestStream");
            }
            if (theServiceTypes.containsKey(serviceId.getType())) {
                if (theServices.putIfAbsent(serviceId, service) != null) {
                    clear();
                    throw new IllegalArgumentException("Duplicate service '" + serviceId + "'");
                }
            } else {
                clear();
                throw new IllegalArgumentException("Service '" + serviceId + "' has an undeclared service type");
            }
        });

        /*
         * Set last, so that a failure above leaves the registry unregistered.
         */
        theRequestStream = requestStream;
    }

    @Override
    public synchronized Gateway.RequestStream getRequestStream() {
        return theRequestStream;
    }

    @Override
    public synchronized List<Gateway.ServiceType> getServiceTypes() {
        // Returns a new list, a snapshot in declaration order that later registry changes do not
        // alter.
        return new ArrayList<>(theServiceTypes.values());
    }

    @Override
    public synchronized boolean hasServiceType(String serviceType) {
        return theServiceTypes.containsKey(serviceType);
    }

    @Override
    public synchronized boolean hasService(Gateway.ServiceId serviceId) {
        return theServices.containsKey(serviceId);
    }

    @Override
    public synchronized List<Gateway.Service> getServices() {
        return new ArrayList<>(theServices.values());
    }

    @Override
    public synchronized Gateway.RequestStream getServiceRequestStream(Gateway.ServiceId serviceId) {
        Gateway.Service service = theServices.get(serviceId);
        // An unknown id yields null rather than an exception.
        return service != null ? service.getRequestStream() : null;
    }

    @Override
    public synchronized void addService(Gateway.Service service) {
        Gateway.ServiceId serviceId = service.getDetail().getId();
        if (service.getRequestStream() instanceof Gateway.ServiceRequestStream) {
            throw new IllegalArgumentException(
                "Request stream for service '" + serviceId + "' must not be a ServiceRequestStream");
        }
        // Only a declared type is required, not a registered request stream; types exist only
        // after a service registration.
        if (theServiceTypes.containsKey(serviceId.getType())) {
            if (theServices.putIfAbsent(serviceId, service) != null) {
                throw new IllegalArgumentException("Service '" + serviceId + "' already exists");
            }
        } else {
            throw new IllegalArgumentException("Service '" + serviceId + "' has an undeclared service type");
        }
    }

    @Override
    public synchronized void replaceService(Gateway.Service service) {
        Gateway.ServiceId serviceId = service.getDetail().getId();
        if (service.getRequestStream() instanceof Gateway.ServiceRequestStream) {
            throw new IllegalArgumentException(
                "Request stream for service '" + serviceId + "' must not be a ServiceRequestStream");
        }
        // computeIfPresent returns null when the id is absent, which is how a missing service is
        // detected. The old stream is closed only when a different stream object, compared by
        // identity, replaces it, so reusing the same stream keeps it open.
        if (theServices.computeIfPresent(serviceId, (k, v) -> {
            Gateway.RequestStream oldRequestStream = v.getRequestStream();
            if (oldRequestStream != service.getRequestStream()) {
                oldRequestStream.onClose();
            }
            return service;
        }) == null) {
            throw new IllegalArgumentException("Service '" + serviceId + "' did not already exist");
        }
    }

    @Override
    public synchronized void removeService(Gateway.ServiceId serviceId) {
        // Removing an unknown id does nothing; otherwise the removed service's stream is closed.
        Gateway.Service service = theServices.remove(serviceId);
        if (service != null) {
            service.getRequestStream().onClose();
        }
    }

    @Override
    public synchronized void deregister() {
        // Does nothing when no stream is registered; the main stream is closed first, then each
        // service stream in sorted order, and state is reset last.
        if (theRequestStream != null) {
            theRequestStream.onClose();
            theServices.forEach((k,v) -> v.getRequestStream().onClose());
            theRequestStream = null;
            clear();
        }
    }

    /**
     * Clears the data associated with this registry.
     * <p>
     * This method assumes the lock is already held.
     * </p>
     */
    private void clear() {
        // Streams are neither closed nor is theRequestStream reset here; callers handle that.
        theServiceTypes.clear();
        theServices.clear();
    }
}
