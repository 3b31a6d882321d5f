/*
 * Keeps the adapter's live JMS provider services, indexed both by gateway service name and by JMS
 * provider name. register asks the JMSProviderFactory for a provider, records it in both maps and
 * in the JmsConfigRegister, then starts it; remove shuts the provider down and undoes all three
 * records. Status items come from the shared JMSProviderStatusRegister, keyed by provider name.
 * The resetter set through setAdapterServiceResetter goes only to providers created after it is
 * set; earlier providers keep the value that was current when they were registered.
 */
package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import com.dortaria.adapters.common.gateway.services.GatewayServiceException;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.adapters.common.service.AdapterServiceRegister;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.AdapterServiceResetter;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProviderStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.naming.NamingException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * <p>Mechanism to register a {@link JMSProviderService} with an adapter.</p>
 *
 */
@ThreadSafe
public final class JMSProviderRegister implements AdapterServiceRegister<JMSProviderConfig> {

    private final static Logger LOG = I18nLogger.getLogger(JMSProviderRegister.class);

    private final JMSProviderFactory jmsProviderFactory;
    private final JmsConfigRegister jmsConfigRegister;
    /**
     * Both maps hold the same JMSProviderService objects, and register and remove update both, so
     * a service reachable by one name is reachable by the other.
     */
    private final Map<String, JMSProviderService> providerNameToServiceMap = new ConcurrentHashMap<>();
    private final Map<String, JMSProviderService> serviceNameToServiceMap = new ConcurrentHashMap<>();
    private final JMSProviderStatusRegister jmsProviderStatusRegister;
    /**
     * Read by register and written by setAdapterServiceResetter, both synchronized on this
     * register.
     */
    @GuardedBy("this")
    private AdapterServiceResetter adapterServiceResetter;

    public JMSProviderRegister(
        JmsConfigRegister jmsConfigRegister,
        JMSProviderFactory jmsProviderFactory,
        JMSProviderStatusRegister jmsProviderStatusRegister) {
        this.jmsProviderFactory = jmsProviderFactory;
        this.jmsConfigRegister = jmsConfigRegister;
        this.jmsProviderStatusRegister = jmsProviderStatusRegister;
    }

    @Override
    public synchronized AdapterService register(
        String serviceName,
        JMSProviderConfig jmsProviderConfig,
        Gateway.Service service) {

        final JMSProvider jmsProvider;
        // A NamingException from the JNDI lookup is rethrown as GatewayServiceException before
        // anything is recorded, so both maps and the config register stay unchanged.
        try {
            jmsProvider = jmsProviderFactory.create(jmsProviderConfig, this.adapterServiceResetter);
        }
        catch (NamingException ex) {
            throw new GatewayServiceException("Failed to register JMSProvider registration service with name: " + serviceName, ex);
        }
        final String jmsProviderName = jmsProvider.getName();

        final JMSProviderService jmsProviderService =
                new JMSProviderService(service, jmsProviderConfig, jmsProvider, jmsProviderName, serviceName);
        // The service is recorded before the provider is started, and a JMSException from start is
        // only logged, so a provider that fails to start stays registered and is still returned.
        // Each put replaces any earlier entry under the same service or provider name.
        this.serviceNameToServiceMap.put(serviceName, jmsProviderService);
        this.providerNameToServiceMap.put(jmsProviderName, jmsProviderService);
        this.jmsConfigRegister.addJMSProvider(jmsProviderConfig);

        try {
            jmsProvider.start();
        }
        catch (JMSException ex) {
            LOG.error("Failed to start JMS provider: {}", jmsProviderName, ex);
        }

        return jmsProviderService;
    }

    @Override
    public void updateService(String serviceName, Gateway.Service newService) {
        // Only swaps the gateway Service held by the existing entry; the provider and its
        // connections are untouched. An unknown service name throws GatewayServiceException.
        JMSProviderService jmsProviderService = serviceNameToServiceMap.get(serviceName);
        if (jmsProviderService == null) {
            throw new GatewayServiceException("JMS provider details for " + serviceName + " not found");
        }
        jmsProviderService.setService(newService);
    }

    @Override
    public void remove(String serviceName) {
        JMSProviderService jmsProviderService = serviceNameToServiceMap.get(serviceName);
        if (jmsProviderService == null) {
            throw new GatewayServiceException("JMS provider details for " + serviceName + " not found");
        }

        // The entries are removed even if shutdown throws, since the JMSException is only logged.
        // The provider-name key is read from the provider itself, which is the same value register
        // used as the key.
        JMSProvider jmsProvider = jmsProviderService.getJmsProvider();
        try {
            // Shut down rather than closed, so its reconnector stops retrying the removed provider.
            jmsProvider.shutdown();
        }
        catch (JMSException ex) {
            LOG.error("Failed to close JMS provider connections", ex);
        }

        this.providerNameToServiceMap.remove(jmsProvider.getName());
        this.serviceNameToServiceMap.remove(serviceName);
        this.jmsConfigRegister.removeJmsProvider(jmsProviderService.getProviderConfig());
    }

    @Override
    public JMSProviderService getAdapterService(String serviceName) {
        return this.serviceNameToServiceMap.get(serviceName);
    }

    @Override
    public List<Gateway.StatusItem> getStatuses(String serviceName) {
        JMSProviderService jmsProviderService = this.serviceNameToServiceMap.get(serviceName);
        if (jmsProviderService == null) {
            throw new GatewayServiceException("JMS provider details for " + serviceName + " not found");
        }

        // Returns exactly one status item per provider service, looked up under the provider name
        // rather than the service name.
        Gateway.StatusItem statusItem = jmsProviderStatusRegister.getStatusItem(jmsProviderService.getProviderName());
        return Collections.singletonList(statusItem);
    }

    @Override
    public List<Gateway.Service> getAll() {
        // Builds a new list from the concurrent map's values view, so it may or may not reflect a
        // register or remove that runs at the same time.
        return this.serviceNameToServiceMap.values().stream()
                .map(JMSProviderService::getService)
                .collect(Collectors.toList());
    }

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        // Produces one status item per registered service, in the map's iteration order, and an
        // empty list when nothing is registered.
        final List<Gateway.StatusItem> statusItems = new ArrayList<>();
        this.serviceNameToServiceMap.values().forEach(jmsProviderService ->
                statusItems.add(jmsProviderStatusRegister.getStatusItem(jmsProviderService.getProviderName())));
        return statusItems;
    }

    /**
     * Looks up by JMS provider name rather than gateway service name, and returns null when there
     * is no such provider.
     */
    public JMSProviderService get(String providerName) {
        return this.providerNameToServiceMap.get(providerName);
    }

    public void shutdown() {
        // Shuts every provider down but leaves both maps and the config register as they are. A
        // JMSException from one provider is logged as a warning and the loop goes on to the rest.
        this.providerNameToServiceMap.values().forEach(jmsProviderService -> {
            try {
                jmsProviderService.getJmsProvider().shutdown();
            }
            catch (JMSException ex) {
                // Closing resources during shutdown, only warn.
                if (LOG.isWarnEnabled()) {
                    // The message is an i18n key resolved by I18nLogger, with the provider name as
                    // its argument.
                    LOG.warn(
                        "ADAPTERS_JMS_ERROR_CLOSING_CONNECTION",
                        jmsProviderService.getProviderName(),
                        ex);
                }
            }
        });
    }

    public synchronized void setAdapterServiceResetter(AdapterServiceResetter adapterServiceResetter) {
        this.adapterServiceResetter=adapterServiceResetter;
    }

    /**
     * Will check if the providerNameToServiceMap contains
     * {@link JMSProviderService} using jmsProviderName
     *
     * @param jmsProviderName  The name of jms provider
     * @return boolean value
     */
    public boolean contains(String jmsProviderName) {
        return this.providerNameToServiceMap.containsKey(jmsProviderName);
    }
}
