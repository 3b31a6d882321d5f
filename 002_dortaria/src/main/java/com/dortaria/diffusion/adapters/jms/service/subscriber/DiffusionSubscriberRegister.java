package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.adapters.common.gateway.services.GatewayServiceException;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.adapters.common.service.AdapterServiceRegister;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.client.features.Topics;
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
 * Registers the {@link DiffusionSubscriberService} instances for the Subscriber Adapter.
 */

@ThreadSafe
public final class DiffusionSubscriberRegister implements AdapterServiceRegister<DiffusionSubscription> {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSubscriberRegister.class);

    /**
     * Keyed by service name. Single map calls are atomic, but the get-then-act steps in remove and
     * restartService are not.
     */
    private final Map<String, DiffusionSubscriberService> diffusionSubscriberServiceMap = new ConcurrentHashMap<>();
    private final DiffusionSubscriberServiceFactory diffusionSubscriberServiceFactory;
    private final JmsConfigRegister jmsConfigRegister;
    /**
     * The Topics API last given to resetSubscriptions, which a service registered later subscribes with.
     */
    private volatile Topics topics;

    /**
     * Construct DiffusionSubscriberRegister.
     *
     * @param diffusionSubscriberServiceFactory - The DiffusionSubscriberServiceFactory instance.
     * @param jmsConfigRegister - the register to keep a register of publishers and subscriber services
     */
    public DiffusionSubscriberRegister(
        DiffusionSubscriberServiceFactory diffusionSubscriberServiceFactory,
        JmsConfigRegister jmsConfigRegister) {
        this.diffusionSubscriberServiceFactory = diffusionSubscriberServiceFactory;
        this.jmsConfigRegister = jmsConfigRegister;
    }

    @Override
    public AdapterService register(String serviceName, DiffusionSubscription diffusionSubscription, Gateway.Service service) {
        final DiffusionSubscriberService diffusionSubscriberService;
        try {
            // If the factory fails, the JMSException is wrapped and nothing is started, stored or
            // added to the config register.
            diffusionSubscriberService = diffusionSubscriberServiceFactory.create(serviceName, service, diffusionSubscription);
        } catch (JMSException ex) {
            throw new GatewayServiceException("Failed to register Diffusion publisher service with name: " + serviceName, ex);
        }
        // Publishers are started before the service becomes visible in the map or the config
        // register.
        diffusionSubscriberService.start();
        if (topics != null) {
            diffusionSubscriberService.setTopics(topics);
            diffusionSubscriberService.resume();
        }
        diffusionSubscriberServiceMap.put(serviceName, diffusionSubscriberService);
        jmsConfigRegister.addDiffusionSubscription(diffusionSubscription);
        return diffusionSubscriberService;
    }

    @Override
    public void updateService(String serviceName, Gateway.Service newService) {
        DiffusionSubscriberService diffusionSubscriberService = diffusionSubscriberServiceMap.get(serviceName);
        // An unknown name raises GatewayServiceException here, unlike getAdapterService, which
        // returns null.
        if (diffusionSubscriberService == null) {
            throw new GatewayServiceException("Diffusion subscriber service details for " + serviceName + " not found");
        }

        diffusionSubscriberService.setService(newService);
    }

    @Override
    public void remove(String serviceName) {
       DiffusionSubscriberService diffusionSubscriberService = diffusionSubscriberServiceMap.get(serviceName);
        if (diffusionSubscriberService == null) {
            throw new GatewayServiceException("Diffusion subscriber service details for " + serviceName + " not found");
        }

        // The service is shut down while still in the map. Its subscription is then taken from the
        // removed instance for the config register.
        diffusionSubscriberService.shutdown();
        diffusionSubscriberServiceMap.remove(serviceName);
        jmsConfigRegister.removeDiffusionSubscription(diffusionSubscriberService.getDiffusionSubscription());
    }

    @Override
    public DiffusionSubscriberService getAdapterService(String serviceName) {
        return diffusionSubscriberServiceMap.get(serviceName);
    }

    @Override
    public List<Gateway.StatusItem> getStatuses(String serviceName) {
        DiffusionSubscriberService diffusionSubscriberService = diffusionSubscriberServiceMap.get(serviceName);
         if (diffusionSubscriberService == null) {
            throw new GatewayServiceException("Diffusion subscriber details for " + serviceName + " not found");
        }

        return diffusionSubscriberService.getStatuses();
    }

    @Override
    public List<Gateway.Service> getAll() {
        return diffusionSubscriberServiceMap.values().stream().map(
            DiffusionSubscriberService::getService).collect(Collectors.toList());
    }

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        List<Gateway.StatusItem> statusItems = new ArrayList<>();
        // Flattens the statuses of every service. The result is empty when no services are
        // registered.
        diffusionSubscriberServiceMap.values().forEach(diffusionSubscriberService -> statusItems.addAll(diffusionSubscriberService.getStatuses()));
        return statusItems;
    }

    /**
     * Restarts the JMS publishers of every subscriber service associated with the given JMS provider.
     * Each such service creates a new JMS session and restarts its publishers with it.
     * @param jmsProviderName Name of the JMS provider whose subscriber services are restarted.
     */
    public void restartJmsPublishers(String jmsProviderName) {
        LOG.info("Restarting Diffusion subscriber service for {} JMS provider", jmsProviderName);
        // jmsProviderName must not be null because equals is called on it. Matches are collected
        // first, then each one closes its publishers, opens a new session and restarts.
        final List<DiffusionSubscriberService> subscriberServices = diffusionSubscriberServiceMap.values().stream()
            .filter(diffusionSubscriberService -> jmsProviderName.equals(diffusionSubscriberService.getJmsProviderName()))
            .collect(Collectors.toList()); 

        subscriberServices.forEach(DiffusionSubscriberService::restartJmsPublisher);
    }

    /**
     * Pause subscriptions on all Diffusion Subscription Adapter Services.
     */
    public void pause() {

        diffusionSubscriberServiceMap.values().forEach(diffusionSubscriberService -> {
            diffusionSubscriberService.pause();
        });
    }

    /**
     * Resume subscriptions on all Diffusion Subscription Adapter Services.
     */
    public void resume() {

        diffusionSubscriberServiceMap.values().forEach(diffusionSubscriberService -> {
            diffusionSubscriberService.resume();
        });
    }
    
    public void shutdown() {
        // Entries stay in the map after shutdown.
        diffusionSubscriberServiceMap.values().forEach(DiffusionSubscriberService::shutdown); 
    }

    /**
     * Set the Diffusion topics API on all subscriber services and subscribe them again.
     * 
     * @param topics The Diffusion topics API
     */
    public void resetSubscriptions(Topics topics){
        // Topics must be set before resume, because resume does nothing while topics is null.
        this.topics = topics;
        diffusionSubscriberServiceMap.values().forEach(diffusionSubscriberService -> {
            diffusionSubscriberService.setTopics(topics);
            diffusionSubscriberService.resume();
        });
    }

    /**
     * Get the name of the first subscriber service associated with the given JMS provider service.
     * @param jmsProviderServiceName Name of the JMS provider service.
     * @return Name of the matching subscriber service, or null if there is none.
     */
    public String getSubscriberServiceName(String jmsProviderServiceName) {
        // Map iteration order is unspecified, so if several services share the provider service,
        // any one of them may be returned.
        final Optional<DiffusionSubscriberService> diffusionSubscriberServiceOp = diffusionSubscriberServiceMap.values().stream()
            .filter(diffusionSubscriberService -> jmsProviderServiceName.equals(diffusionSubscriberService.getJmsProviderServiceName()))
            .findFirst();
        return diffusionSubscriberServiceOp.map(DiffusionSubscriberService::getServiceName).orElse(null);
    }

    /**
     * Restart with restartService every subscriber service of the given JMS provider service, so
     * each is built again on the provider now registered for it.
     * @param jmsProviderServiceName Name of the JMS provider service.
     */
    public void restartServices(final String jmsProviderServiceName) {
        diffusionSubscriberServiceMap.values().stream()
            .filter(diffusionSubscriberService -> jmsProviderServiceName.equals(diffusionSubscriberService.getJmsProviderServiceName()))
            .map(DiffusionSubscriberService::getServiceName)
            .collect(Collectors.toList())
            .forEach(this::restartService);
    }

    /**
     * Unregister existing SubscriberService instance and recreate it.
     * @param serviceName Name of the subscriber service to re-register.
     */
    public void restartService(final String serviceName) {
        // The service is fetched before remove drops it, so its subscription and Gateway.Service
        // can be passed to register. That builds a new instance with a new JMS session.
        final DiffusionSubscriberService diffusionSubscriberService = diffusionSubscriberServiceMap.get(serviceName);
        if (diffusionSubscriberService == null) {
            throw new GatewayServiceException("Diffusion subscriber details for " + serviceName + " not found");
        }
        remove(serviceName);
        register(serviceName, diffusionSubscriberService.getDiffusionSubscription(), diffusionSubscriberService.getService());
    }

    int getDiffusionSubscriberServiceCount(final String providerName) {
        return (int) diffusionSubscriberServiceMap.values().stream()
            .filter(diffusionSubscriberService -> providerName.equals(diffusionSubscriberService.getJmsProviderName()))
            .count();
    }
}
