package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Subscription validation policy configuration interface.
 *
 */
public interface SubscriptionValidationPolicyConfig extends
    ValidationPolicyConfig {

  /**
   * Return the owner configuration reference.
   *
   * @return Publisher configuration.
   */
  public PublisherConfig getPublisher();

  /**
   * Set the validate children flag.
   * 
   * @param validate
   *          The flag.
   */
  public void setValidateChildren(
    boolean validate);

  /**
   * Return whether child topics will be validated.
   * 
   * @return True if validating.
   */
  public boolean isValidatingChildren();

  /**
   * Add a topic selector.
   * 
   * @param selector
   *          The topic selector.
   * @return False if the topic selector has not been added.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public boolean addTopic(
    String selector) throws
    ConfigException;

  /**
   * Return all topic selectors.
   * 
   * @return The list of topic selectors.
   */
  public List<String> getTopics();

  /**
   * Remove a topic selector.
   * 
   * @param selector
   *          The topic selector.
   * @return Returns whether the topic selector has been removed.
   */
  public boolean removeTopic(
    String selector);

  /**
   * Remove all topic selectors.
   */
  public void removeAllTopics();

  /**
   * Determine whether the supplied topic applies to this policy.
   * 
   * @param topic
   *          The topic.
   * @return True if the policy applies.
   */
  public boolean appliesToTopic(
    String topic);

  /**
   * Sets whether the policy is automatic, that is applied without further
   * configuration when the publisher has no other policy of the same type.
   *
   * @param automatic whether the policy is automatic
   */
  public void setAutomatic(
    boolean automatic);

  /**
   * @return whether the policy is automatic
   */
  public boolean isAutomatic();
}
