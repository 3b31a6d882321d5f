/*
 * Decides whether a client may connect, using the connector's connection validation policies, and
 * whether it may subscribe to a topic, using the publishing Publisher's subscription validation
 * policies. Both checks combine policies the same way. Only automatic policies count, and a
 * failing non-whitelist policy rejects at once. If at least one whitelist policy applies, at least
 * one of them must accept. Each single policy check goes through isClientValidForPolicy, which
 * passes the remote address and, when needed and present, the client's WHOIS details. The full
 * subscription check then adds a protocol-version rule for command topics and lets the topic's own
 * subscription handler decide last.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of connection and subscription validation.
 */
class ClientValidatorImpl implements ClientValidator {

    /**
     * The policy collection is read again on every canConnect call, so the validator keeps no copy
     * of the policies.
     */
    private final ConnectorConfig theConnectorConfig;

    private final static Logger LOG = LoggerFactory.getLogger(ClientValidatorImpl.class);

    /**
     * @param connectorConfig
     *            connector configuration providing the connection validation policies
     */
    public ClientValidatorImpl(ConnectorConfig connectorConfig) {
        this.theConnectorConfig = connectorConfig;
    }

    /**
     * @param client
     *            A new client making a connection
     * @return {@code true} if validator accepts the client, otherwise {@code false}
     */
    @Override
    public boolean canConnect(final Client client) {
        // Example: whitelist W1 fails, whitelist W2 passes, non-whitelist B passes, so
        // hasWhitelist is true, the count is 1 and the client is accepted; if W2 also failed the
        // count would stay 0 and the client would be rejected after the loop.
        boolean hasWhitelist = false;
        int whitelistMatchCount = 0;
        for (final ConnectionValidationPolicyConfig policy : theConnectorConfig.getConnectionValidationPolicies()) {
            // Non-automatic policies take no part here, not even in setting hasWhitelist.
            if (!policy.isAutomatic()) {
                continue;
            }
            final boolean isWhitelist = (policy.getType() == ValidationPolicyConfig.Type.WHITELIST);
            hasWhitelist |= isWhitelist;
            final boolean valid = isClientValidForPolicy(policy, client);
            if (valid && isWhitelist) {
                whitelistMatchCount++;
            }
            // A failing non-whitelist policy ends the loop early, so later policies, including
            // whitelists, are never evaluated.
            if (!valid && !isWhitelist) {
                LOG.debug("Connection validation policy rejects client");
                return false;
            }
        }

        // With no automatic whitelist the client is accepted once every other policy has passed;
        // with whitelists present, one of them must have matched.
        if (hasWhitelist && whitelistMatchCount == 0) {
            LOG.debug("Connection validation policy rejects client");
            return false;
        }

        return true;
    }

    /**
     * @param policy
     * @param client
     * @param topic
     * @return {@code true} if validator accepts the subscription, otherwise {@code false}
     */
    @Override
    public boolean canSubscribe(final SubscriptionValidationPolicyConfig policy, final Client client,
        final Topic topic) {
        // A null policy accepts, matching the documented null-allowed parameter.
        if (policy == null) {
            return true;
        }
        final String topicName = topic.getName();
        // If the policy does not apply to the topic, then return true
        if (!policy.appliesToTopic(topicName)) {
            return true;
        }
        // Only reached when the policy applies to the topic's name.
        return isClientValidForPolicy(policy, client);
    }

    @Override
    public boolean isClientValidForPolicy(ValidationPolicyConfig policy, final Client client) {
        if (policy == null) {
            return true;
        }

        // WHOIS details are consulted only when the policy has host name, resolved name or locale
        // criteria; otherwise only the remote address is validated.
        final boolean needsWhoIs = policy.hasHostNames() ||
            policy.hasResolvedNames() ||
            policy.hasLocales();
        final String address = client.getRemoteAddress();
        if (needsWhoIs) {
            final WhoIsDetails details = client.getWhoIsDetails();
            // Without WHOIS details only the remote address is checked.
            if (details == null) {
                return policy.validate(address, null, null, null);
            }
            return policy.validate(address, details.getHostName(), details.getResolvedName(),
                details.getLocale());
        }
        return policy.validate(address, null, null, null);
    }

    @Override
    public boolean canSubscribe(final Client client, final Topic topic)
        throws AuthorisationException {
        // A rejection by policy is reported by throwing AuthorisationException, while the later
        // checks in this method report rejection by returning false.
        if (!isSubscriptionAllowed(client, topic)) {
            LOG.trace("Subscription of {} to Topic '{}' rejected by validation policy.", client, topic);
            throw new AuthorisationException("Not authorised to subscribe to topic " + topic);
        }

        final TopicData topicData = topic.getData();
        final int protocolVersion =  client.getProtocolVersion();
        // Command topics need client protocol version 4 or higher; topics without data skip this
        // check.
        if (topicData != null && topicData.isCommand() && protocolVersion < 4) {
            LOG.trace("Client {} has attempted to subscribe to command Topic '{}' but is at protocol version {}.",
                client, topic, protocolVersion);
            return false;
        }

        // The topic's own subscription handler, if set, has the final say after the policy and
        // protocol checks.
        final TopicSubscriptionHandler subscriptionHandler = topic.getSubscriptionHandler();
        if (subscriptionHandler != null) {
            return subscriptionHandler.clientSubscriptionRequest(client, topic);
        }
        return true;
    }

    private boolean isSubscriptionAllowed(Client client, Topic topic) {
        boolean hasWhitelist = false;
        int whitelistMatchCount = 0;
        // The topic's provider is cast to Publisher to reach its configured subscription
        // validation policies, so a provider of another type would cause a ClassCastException.
        final Publisher publisher = (Publisher) topic.getTopicProvider();
        final String topicName = topic.getName();

        final Collection<SubscriptionValidationPolicyConfig> policies =
            publisher.getConfig().getSubscriptionValidationPolicies();
        for (final SubscriptionValidationPolicyConfig policy : policies) {
            if (!policy.isAutomatic()) {
                continue;
            }
            // Policies that do not apply to the topic are ignored completely and do not make
            // hasWhitelist true.
            if (policy.appliesToTopic(topicName)) {
                final boolean isWhitelist = (policy.getType() == ValidationPolicyConfig.Type.WHITELIST);
                hasWhitelist |= isWhitelist;
                // canSubscribe with a policy checks appliesToTopic again, which is already true
                // here, so the call reduces to isClientValidForPolicy.
                final boolean valid = this.canSubscribe(policy, client, topic);
                if (valid && isWhitelist) {
                    whitelistMatchCount++;
                }
                if (!valid && !isWhitelist) {
                    return false;
                }
            }
        }

        // Same acceptance rule as canConnect: no applicable whitelist, or at least one whitelist
        // match.
        return (!hasWhitelist || whitelistMatchCount > 0);
    }

}
