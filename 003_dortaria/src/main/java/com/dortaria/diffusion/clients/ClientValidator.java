package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.publisher.AuthorisationManager;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to carry out validations on client connections and subscriptions.
 */
public class ClientValidator {
  private final ClientImpl theClient;

  private final ConnectorConfig theConnectorConfig;

  private static final Logger LOG = LoggerFactory
        .getLogger(ClientValidator.class);

  /**
   * Constructor.
   * @param client the client to be validated.
   * @param connectorConfig the connector config to which this validator applies.
   */
  ClientValidator(final ClientImpl client, final ConnectorConfig connectorConfig) {
    theClient = client;
    theConnectorConfig = connectorConfig;
  }

  /**
   * Test the client's IP address and resolved addresses against validation
   * policy for the connector.
   *
   * @return TRUE if the client can connect according to validation policy.
   */
  boolean canConnect() {
    // With no automatic policies the client is accepted. Any failing non-whitelist policy rejects
    // at once. If at least one whitelist is present, at least one must pass. Example: two
    // whitelists, one passes, no blacklist fails, so the client connects.
    boolean hasWhitelist = false;
    int whitelistMatchCount = 0;

    for (ConnectionValidationPolicyConfig policy : theConnectorConfig
          .getConnectionValidationPolicies()) {

      // ignore non-automatic policies.
      if (!policy.isAutomatic()) {
        continue;
      }

      // Every type other than WHITELIST is handled as a blacklist.
      boolean isWhitelist = policy.getType() == ValidationPolicyConfig.Type.WHITELIST;

      hasWhitelist |= isWhitelist;

      // Here "valid" means the policy passes the client, whatever the policy's type.
      boolean valid = isClientValidForPolicy(policy);

      if (valid && isWhitelist) {
        whitelistMatchCount++;
      }

      // black list check fails fast.
      if (!valid && !isWhitelist) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Connection validation policy rejects client {}", theClient);
        }
        return false;
      }
    }

    // no explicit match for a white list results in rejection.
    if (hasWhitelist && whitelistMatchCount == 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Connection validation policy rejects client {}", theClient);
      }
      return false;
    }

    return true;
  }

  /**
   * Test client against validation policy for a subscription.
   *
   * @param policy the subscription validation policy.
   * @param topic the topic.
   * @return true if the client can establish the subscription
   */
  boolean canSubscribe(SubscriptionValidationPolicyConfig policy, Topic topic) {

    // A null policy, or one that does not cover this topic, never refuses.
    if (policy == null) {
      // no policy, yes
      return true;
    }

    String topicName = topic.getName();
    if (!policy.appliesToTopic(topicName) ) {
      // no match, no opinion
      return true;
    }

    return isClientValidForPolicy(policy);
  }

  /**
   * Test the client's IP address and resolved addresses against validation
   * policy.
   *
   * @param policy the validation policy.
   * @return true if the client is valid according to this policy.
   */
  boolean isClientValidForPolicy(ValidationPolicyConfig policy) {

    if (policy == null) {
      return true;
    }

    // Who-is details are fetched only for host, resolved-name or locale checks. Address-only
    // policies get null for those three values.
    boolean needsWhoIs = policy.hasHostNames() || policy.hasResolvedNames() || policy.hasLocales();

    String address = theClient.getRemoteAddress();
    String hostName = null;
    String resolvedName = null;
    Locale locale = null;
    WhoIsDetails whoIsDetails = null;

    if (needsWhoIs) {
      whoIsDetails = theClient.getWhoIsDetails();

      // without who-is details only the address is checked
      if (whoIsDetails == null) {
        return policy.validate(address, null, null, null);
      }

      hostName = whoIsDetails.getHostName();
      resolvedName = whoIsDetails.getResolvedName();
      locale = whoIsDetails.getLocale();
    }

    return policy.validate(address, hostName, resolvedName, locale);
  }

  /**
   * Can a client subscribe by virtue of authorisation.
   *
   * @param topic the topic to which the client wishes to subscribe.
   * @return true if the client is allowed to subscribe.
   * @throws AuthorisationException if the client is not authorised to carry out this action.
   */
  public boolean canSubscribe(Topic topic) throws AuthorisationException {

    // Ask the Authorization manager
    if (!AuthorisationManager.canSubscribe(theClient, topic)) {
      // If we are tracing
      if (LOG.isTraceEnabled()) {
        LOG.trace("Subscription of {} to Topic '{}' rejected by authorisation handler.",
          theClient, topic);
      }
      // Throw our exception.
      throw new AuthorisationException(
              "Not authorised to subscribe to topic " + topic);
    }
    // Does the Topic allow the subscription
    if (!isSubscriptionAllowed(topic)) {
      // If we are tracing
      if (LOG.isTraceEnabled()) {
        LOG.trace("Subscription of {} to Topic '{}' rejected by validation policy.",
          theClient, topic);
      }
      // Throw our exception.
      throw new AuthorisationException(
              "Not authorised to subscribe to topic " + topic);
    }
    // Both earlier refusals throw AuthorisationException. From here on, a refusal is a false
    // return instead.
    TopicData topicData = topic.getData();
    // Is the Topic Data a command and the client below protocol 4
    if (topicData != null && topicData.isCommand() && theClient.getProtocolVersion() < 4) {
      // If we are tracing.
      if (LOG.isTraceEnabled()) {
        LOG.trace("Client {} has attempted to subscribe to command Topic '{}' but is at protocol version {}.",
                theClient, topic, Integer.valueOf(theClient.getProtocolVersion()));
      }
      // Clients below protocol version 4 are refused command topics before the subscription
      // handler is asked.
      return false;
    }
    // Is the Topic Subscription handler not null
    TopicSubscriptionHandler subscriptionHandler = topic.getSubscriptionHandler();
    // The topic's subscription handler has the last word. Without a handler the subscription is
    // allowed.
    if (subscriptionHandler != null) {
      // Return if the client is allowed to subscribe to the Topic
      return subscriptionHandler.clientSubscriptionRequest(theClient, topic);
    }
    return true;
  }

  /**
   *
   * Test the client's IP address and resolved addresses against subscription
   * validation policy.
   *
   * @param topic
   *          the topic for subscription.
   * @return TRUE if the client can subscribe according to validation policy.
   */
  private boolean isSubscriptionAllowed(Topic topic) {

    // Applies the same whitelist and blacklist rules as canConnect, limited to automatic policies
    // that cover this topic, and without logging.
    boolean hasWhitelist = false;
    int whitelistMatchCount = 0;

    // The topic provider must be a Publisher, or the cast throws ClassCastException.
    Publisher publisher = (Publisher) topic.getTopicProvider();
    String topicName = topic.getName();

    for (SubscriptionValidationPolicyConfig policy : publisher.getConfig()
        .getSubscriptionValidationPolicies()) {

      // ignore non-automatic policies and those not applying to the topic.
      if (!policy.isAutomatic() || !policy.appliesToTopic(topicName)) {
        continue;
      }

      boolean isWhitelist = policy.getType() == ValidationPolicyConfig.Type.WHITELIST;

      hasWhitelist |= isWhitelist;

      // canSubscribe checks appliesToTopic again, which is already known to be true here.
      boolean valid = canSubscribe(policy, topic);

      if (valid && isWhitelist) {
        ++whitelistMatchCount;
      }

      // a negative validation rejects the subscription immediately
      if (!valid && !isWhitelist) {
        return false;
      }
    }

    // True when no whitelist applied, or when at least one applying whitelist passed.
    return !hasWhitelist || (whitelistMatchCount != 0);
  }
}
