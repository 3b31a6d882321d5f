package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Locale;

/**
 * The interface to the subscription validity checks.
 *
 */
public interface SubscriptionValidationPolicy {

    /**
     * Are child topics included implicitly?
     *
     * @return true if child topics are included
     */
    boolean isValidatingChildren();

    /**
     * Get the topics that the policy controls.
     *
     * @return the topic set.
     */
    TopicSet getTopics();

    /**
     * Set the topic specification that this policy checks against.
     *
     * @param value the topic specification
     */
    void setTopics(TopicSet value);

    /**
     * Is the subscription valid?
     *
     * @param client the client
     * @param topic the topic
     * @return true if the subscription is valid
     */
    boolean isSubscriptionValid(Client client, Topic topic);

    /**
     * Does this policy resolve names to address?
     *
     * @return true if domain names are resolved
     */
    boolean hasResolvedNames();

    /**
     * Get the policy name.
     *
     * @return the name
     */
    String getName();

    /**
     * Get the type of policy.
     *
     * @return the policy type.
     */
    String getType();

    /**
     * Get the results of the filter.
     *
     * @return the value of the filter attribute
     */
    boolean isAutomatic();

    /**
     * Get the value of the addresses field.
     *
     * @return the value of the addresses field.
     */
    Addresses getAddresses();

    /**
     * Get the value of the locale field.
     *
     * @return the value of the locale field.
     */
    Locale getLocale();

    /**
     * Set the name of this policy.
     *
     * @param value
     *            the name of this policy
     */
    void setName(String value);

    /**
     * Set the type of this policy.
     *
     * @param value
     *            the type of this policy
     */
    void setType(String value);

    /**
     * Set the filter attribute.
     *
     * @param value
     *            the filter value.
     */
    void setAutomatic(Boolean value);

    /**
     * Set the addresses field.
     *
     * @param value
     *            the value of the addresses field.
     */
    void setAddresses(Addresses value);

    /**
     * Set the locale field.
     *
     * @param value
     *            the value of the locale field.
     */
    void setLocale(Locale value);
}
