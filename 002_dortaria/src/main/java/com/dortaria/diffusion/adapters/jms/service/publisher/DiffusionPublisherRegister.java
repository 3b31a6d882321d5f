/*
 * Keeps the live publisher services of this adapter, keyed by service name. Each service is built
 * through the factory, started, and then recorded with its subscription config in the JMS config
 * register. Removal shuts a service down before dropping it and its config, and restarting one
 * removes it and registers it again from its kept config and gateway service. Bulk operations
 * (pause, resume, shutdown and restarts by provider) walk the map's values; during resume and
 * provider restarts a start failure is logged per service, so the rest still proceed. The map is a
 * ConcurrentHashMap, so iteration here does not throw when another thread registers or removes a
 * service.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.dortaria.adapters.common.gateway.services.GatewayServiceException;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.adapters.common.service.AdapterServiceRegister;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.jms.JMSException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service register implementation for the Diffusion Publisher services.
 *
 */
@ThreadSafe
public final class DiffusionPublisherRegister implements AdapterServiceRegister<JMSSubscriptionConfig> {

    private static final Logger LOG =
        LoggerFactory.getLogger(DiffusionPublisherRegister.class);

    /**
     * Keyed by the service name given to register; holds only services whose start succeeded.
     */
    private final Map<String, DiffusionPublisherService> serviceNameToServiceMap;
    private final DiffusionPublisherServiceFactory diffusionPublisherServiceFactory;
    private final JmsConfigRegister jmsConfigRegister;
    

    public DiffusionPublisherRegister(
            DiffusionPublisherServiceFactory diffusionPublisherServiceFactory,
            JmsConfigRegister jmsConfigRegister) {
        serviceNameToServiceMap = new ConcurrentHashMap<>();
        this.diffusionPublisherServiceFactory = diffusionPublisherServiceFactory;
        this.jmsConfigRegister = jmsConfigRegister;
    }

    @Override
    public AdapterService register(
            String serviceName,
            JMSSubscriptionConfig jmsSubscriptionConfig,
            Gateway.Service service) {
        DiffusionPublisherService diffusionPublisherService;
        try {
            // The factory can also throw IllegalArgumentException when the configured provider is
            // not registered. Only JMSException is wrapped here, so that exception propagates
            // unchanged.
            diffusionPublisherService = diffusionPublisherServiceFactory.create(serviceName, service, jmsSubscriptionConfig);
        } catch (JMSException ex) {
            throw new GatewayServiceException(
                "Failed to register Diffusion publisher service with name: " + serviceName,
                ex);
        }
        // The service is started before it is put in the map, so the bulk operations only see
        // started services. A service that cannot start throws, and nothing is registered.
        diffusionPublisherService.start();
        serviceNameToServiceMap.put(serviceName, diffusionPublisherService);
        // The config is recorded only after the service is in the map, so a failed start leaves
        // the config register untouched.
        jmsConfigRegister.addJmsSubscriberConfig(jmsSubscriptionConfig);
        return diffusionPublisherService;
    }

    @Override
    public void updateService(String serviceName, Gateway.Service newService) {
        DiffusionPublisherService diffusionPublisherService = serviceNameToServiceMap.get(serviceName);
        if (diffusionPublisherService == null) {
            throw new GatewayServiceException("Diffusion publisher details for " + serviceName
                + " not found");
        }
        // Only the gateway service is swapped; the JMS session and subscriptions keep running as
        // they are.
        diffusionPublisherService.setService(newService);
    }

    @Override
    public void remove(String serviceName) {
        DiffusionPublisherService diffusionPublisherService = serviceNameToServiceMap.get(serviceName);
        if (diffusionPublisherService == null) {
            throw new GatewayServiceException("Diffusion publisher details for " + serviceName
                + " not found");
        }
        diffusionPublisherService.shutdown();
        serviceNameToServiceMap.remove(serviceName);
        // The config handed to removeJmsSubscription is read from the service object, which stays
        // usable after its map entry is removed.
        jmsConfigRegister.removeJmsSubscription(diffusionPublisherService.getJmsSubscriptionConfig());
    }

    @Override
    public DiffusionPublisherService getAdapterService(String serviceName) {
        // Unlike the other lookups, this returns null for an unknown name instead of throwing.
        return serviceNameToServiceMap.get(serviceName);
    }

    @Override
    public List<Gateway.StatusItem> getStatuses(String serviceName) {
        DiffusionPublisherService diffusionPublisherService = serviceNameToServiceMap.get(serviceName);
        if (diffusionPublisherService == null) {
            throw new GatewayServiceException("Diffusion publisher details for " + serviceName
                + " not found");
        }
        return diffusionPublisherService.getStatuses();
    }

    @Override
    public List<Gateway.Service> getAll() {
        return serviceNameToServiceMap.values().stream()
            .map(DiffusionPublisherService::getService)
            .collect(Collectors.toList());
    }

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        // Flattens every service's items into one list in map iteration order, which is
        // unspecified; an empty register yields an empty list.
        List<Gateway.StatusItem> statusItems = new ArrayList<>();
        serviceNameToServiceMap.values().forEach(diffusionPublisherService ->
            statusItems.addAll(diffusionPublisherService.getStatuses()));
        return statusItems;
    }

    public void restartService(String serviceName) {
        // The service is fetched before remove so that its config and gateway service survive
        // removal. Register then asks the factory for a fresh object, which means a new provider
        // lookup and new subscriptions are made.
        DiffusionPublisherService diffusionPublisherService = serviceNameToServiceMap.get(serviceName);
        if (diffusionPublisherService == null) {
            throw new GatewayServiceException("Diffusion publisher details for " + serviceName
                + " not found");
        }
        remove(serviceName);
        register(
            serviceName,
            diffusionPublisherService.getJmsSubscriptionConfig(),
            diffusionPublisherService.getService());
    }

    /**
     * Restarts with restartService every service of the given provider service, so each is built
     * again on the provider now registered for it.
     */
    public void restartServices(String jmsProviderServiceName) {
        // Names are collected into a list before any restart because each restart removes and
        // re-puts map entries, and that should not happen while the values are still being
        // streamed.
        serviceNameToServiceMap.values().stream()
            .filter(diffusionPublisherService -> jmsProviderServiceName.equals(
                diffusionPublisherService.getJmsProviderServiceName()))
            .map(DiffusionPublisherService::getServiceName)
            .collect(Collectors.toList())
            .forEach(this::restartService);
    }

    /**
     * Matches on the provider service name, not the provider name. With several matches the first
     * in map order wins, and null means no service uses that provider service.
     */
    public String getPublisherServiceName(String jmsProviderServiceName) {
        Optional<DiffusionPublisherService> diffusionPublisherServiceOp =
            serviceNameToServiceMap.values().stream()
                .filter(diffusionPublisherService -> jmsProviderServiceName.equals(
                diffusionPublisherService.getJmsProviderServiceName()))
                .findFirst();

        return diffusionPublisherServiceOp
            .map(DiffusionPublisherService::getServiceName)
            .orElse(null);
    }

    /**
     * Unlike restartServices, this filters on the provider name and restarts each service object
     * in place with shutdown then start, keeping it in the map.
     */
    public void restartJmsSubscribers(String jmsProviderName) {
        LOG.info("Starting Diffusion publication service for {} JMS provider", jmsProviderName);
        List<DiffusionPublisherService> diffusionPublisherServices =
            serviceNameToServiceMap.values().stream()
            .filter(
                diffusionPublisherService -> jmsProviderName.equals(diffusionPublisherService.getJmsProviderName()))
                .collect(Collectors.toList());
        diffusionPublisherServices.forEach(diffusionPublisherService -> startEach(diffusionPublisherService::restart));
    }
    
    public void pause() {
        // Pause only closes subscriptions and sessions, so it is not wrapped by startEach.
        serviceNameToServiceMap.values().forEach(DiffusionPublisherService::pause);
    }
    
    public void resume() {
        serviceNameToServiceMap.values().forEach(diffusionPublisherService -> startEach(diffusionPublisherService::resume));
    }
    
    public void shutdown() {
        // Services are closed but stay in the map, so status and lookup calls still find them
        // afterwards.
        serviceNameToServiceMap.values().forEach(DiffusionPublisherService::shutdown);
    }

    /**
     * A service that fails to start has logged the failure and shut down; the others still start,
     * and a reconnection of its provider restarts it.
     */
    private static void startEach(Runnable start) {
        try {
            // Only IllegalStateException, the type DiffusionPublisherService throws after a failed
            // start, is caught; any other runtime exception still stops the loop.
            start.run();
        } catch (IllegalStateException ex) {
            LOG.debug("Diffusion publisher service not started", ex);
        }
    }

    int getDiffusionPublisherServiceCount(String providerName) {
        // Filters on provider name, the same key restartJmsSubscribers uses.
        return (int) serviceNameToServiceMap.values().stream()
            .filter(diffusionPublisherService -> providerName.equals(diffusionPublisherService.getJmsProviderName()))
            .count();
    }

}
