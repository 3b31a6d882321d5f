package com.dortaria.diffusion.adapters.jms.core.subscriber;

import com.dortaria.adapters.common.gateway.status.StatusCollectorImpl;
import com.dortaria.diffusion.gateway.Gateway.StatusItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * JMS update status register for various Diffusion topic to JMS destination
 * publication status reporting. This will be used to report publications status to JMS providers
 */
@ThreadSafe
public final class JMSUpdateStatusRegister extends StatusCollectorImpl {
    private static final String STATUS_TITLE = "JMS destination update";
    /**
     * Records which status identifiers each service has registered, so getStatusesForService can
     * collect them.
     */
    private final Map<String, Set<String>> serviceNameToStatusIdentifiersMap = new ConcurrentHashMap<>();

    /**
     * Registers a success update to JMS destination from a given Diffusion topic to the JMS provider.
     * It is advised to try getting statuses for the serviceName using {@link #getStatusesForService}
     *
     * @param destination - of the JMS destination
     * @param jmsProviderName - the configuration provider name of the JMS provider
     * @param diffusionTopic - the Diffusion topic
     * @param serviceName - which is opted to register for
     */
    public void registerSuccess(String destination, String jmsProviderName, String diffusionTopic, String serviceName) {
        // The identifier is the topic followed by the provider name, for example "a/b" and "amq"
        // give "a/bamq". Success and error for the same pair share it, so the latest level
        // replaces the earlier one.
        String identifier = diffusionTopic + jmsProviderName;
        StatusItem statusItem = getStatusItem(identifier);

        // A status is registered only when the level changes. Repeated successes do nothing, and
        // the description keeps the destination from the first success.
        if (statusItem == null || !StatusItem.Level.GREEN.equals(statusItem.getLevel())) {
            String description = "Sending updates to " + destination + " in "
                + jmsProviderName + " JMS provider from " + "'" + diffusionTopic + "' Diffusion topic";

            register(identifier, StatusItem.Level.GREEN, STATUS_TITLE, description);
            serviceNameToStatusIdentifiersMap.computeIfAbsent(serviceName, key -> ConcurrentHashMap.newKeySet());
            serviceNameToStatusIdentifiersMap.get(serviceName).add(identifier);
        }
    }

    /**
     * Registers an error status publication to JMS destination from a given Diffusion topic to the JMS provider.
     * It is advised to try getting statuses for the serviceName using {@link #getStatusesForService}
     *
     * @param diffusionTopic - the Diffusion topic
     * @param jmsProviderName - the configuration provider name of the JMS provider
     * @param errorMessage - which explains the reason for the error occurred while updating the JMS destinations
     * @param serviceName - which is opted to register for
     */
    public void registerError(String diffusionTopic, String jmsProviderName, String errorMessage, String serviceName) {
        String identifier = diffusionTopic + jmsProviderName;
        StatusItem statusItem = getStatusItem(identifier);

        // While already AMBER, later errors are not re-registered, so the description keeps the
        // first error message.
        if (statusItem == null || !StatusItem.Level.AMBER.equals(statusItem.getLevel())) {
            String description = "Error occurred while sending update to "
                + jmsProviderName + " JMS provider from " + "'" + diffusionTopic
                + "' Diffusion topic due to " + errorMessage;

            register(identifier, StatusItem.Level.AMBER, STATUS_TITLE, description);
            serviceNameToStatusIdentifiersMap.computeIfAbsent(serviceName, key -> ConcurrentHashMap.newKeySet());
            serviceNameToStatusIdentifiersMap.get(serviceName).add(identifier);
        }
    }

    /**
     * Gets the list of JMS publication statuses for the given service
     * @param serviceName - opted to list publication statuses
     * @return list of {@link StatusItem}, or an empty list if no such service found
     */
    public List<StatusItem> getStatusesForService(final String serviceName) {
        Set<String> statusIdentifiers = serviceNameToStatusIdentifiersMap.get(serviceName);
        if (statusIdentifiers == null) {
            return Collections.emptyList();
        }
        List<StatusItem> statusItems = new ArrayList<>();
        // A new list is returned each call. Its order follows set iteration, not registration
        // order.
        statusIdentifiers.forEach(identifier -> statusItems.add(getStatusItem(identifier)));
        return statusItems;
    }

}
