/*
 * Validates a JMS subscription config before it is added or used. validateForAdd rejects a config
 * already held in the config register, then delegates to validate. validate collects every problem
 * it finds into one list: an unregistered provider name, and any topic detail set to JSON
 * transformation whose Diffusion topic type is not JSON. It then throws one InvalidConfigException
 * that carries all the messages.
 */
package com.dortaria.diffusion.adapters.jms.configuration.validators;

import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.service.ServiceValidator;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionTopicType;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.MessageTransformationType;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublisherTopicDetail;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublishingConfig;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class JMSSubscriptionValidator
        implements ServiceValidator<JMSSubscriptionConfig> {

    /**
     * Consulted in validate for the provider name check.
     */
    private final JMSProviderRegister jmsProviderRegister;
    /**
     * Consulted only on add, for the duplicate check.
     */
    private final JmsConfigRegister jmsConfigRegister;

    public JMSSubscriptionValidator(
            JMSProviderRegister jmsProviderRegister,
            JmsConfigRegister jmsConfigRegister
    ) {
        this.jmsProviderRegister = jmsProviderRegister;
        this.jmsConfigRegister = jmsConfigRegister;
    }

    /**
     * Validate the given JMS subscription config before performing any action.
     *
     * @param jmsSubscriptionConfig The JMS Subscription config to be registered
     */
    @Override
    public void validateForAdd(JMSSubscriptionConfig jmsSubscriptionConfig) {
        // A duplicate fails at once with a single message, before the list-based checks in
        // validate run.
        if (jmsConfigRegister.containsJmsSubscription(jmsSubscriptionConfig)) {
            throw new InvalidConfigException(
                    "JMS Subscription configuration with same value is already registered for jmsProviderName: " +
                            jmsSubscriptionConfig.getProviderName());
        }
        validate(jmsSubscriptionConfig);
    }


    @Override
    public void validate(JMSSubscriptionConfig jmsSubscriptionConfig) {
        String jmsProviderName = jmsSubscriptionConfig.getProviderName();

        // Errors accumulate here instead of being thrown one at a time. For example, an
        // unregistered provider plus two misconfigured topic details yields three messages in one
        // exception.
        List<String> errors = new ArrayList<>();

        if (!jmsProviderRegister.contains(jmsProviderName)) {
            errors.add("JMS provider name [" + jmsProviderName + "] is not registered.");
        }

        // Every topic detail is checked even after a provider error, so the caller sees all
        // problems in one pass.
        jmsSubscriptionConfig.getTopicDetails().forEach(
                //Validate if topic types are correctly configured
                publisherTopicDetail -> validateDiffusionTopicTypes(publisherTopicDetail, errors));

        // The exception is raised only when at least one check added a message; an empty list
        // means the config is accepted.
        if (!errors.isEmpty()) {
            throw new InvalidConfigException("Config validation failed for JMS subscription config", errors);
        }

    }

    /*
     * Validates if Diffusion topic is correctly configured for JMS messages
     */
    private void validateDiffusionTopicTypes(PublisherTopicDetail publisherTopicDetail, List<String> errors) {

        // The publish settings hold both the transformation type and the target topic type that
        // must agree.
        PublishingConfig publishConfig = publisherTopicDetail.getPublish();

        // Only JSON transformation constrains the topic type; other transformation types add no
        // error here. Because equals is called on the constants, a null transformation type adds
        // no error, while JSON transformation with a null topic type does.
        if (MessageTransformationType.JSON.equals(publishConfig.getTransformationType()) &&
                !DiffusionTopicType.JSON.equals(publishConfig.getDiffusionTopicType())) {
            errors.add("For JMS subscription: " + publisherTopicDetail.getDestination() +
                    ", 'JSON' messageTransformation is configured. But, Diffusion topic type to publish to," +
                    " is not 'JSON'");
        }

    }
}
