/*
 * Checks a JMS provider configuration before it is registered or used. validateForAdd first
 * rejects a provider that the shared JmsConfigRegister reports it already holds, then runs the
 * same field checks as validate. Field errors are gathered into one list, so a single
 * InvalidConfigException reports all of them together.
 */
package com.dortaria.diffusion.adapters.jms.configuration;

import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.service.ServiceValidator;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSReconnectionConfig;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Validation class for {@link JMSProviderConfig}.
 */
@Immutable
public final class JMSProviderConfigValidator implements ServiceValidator<JMSProviderConfig> {
    private final JmsConfigRegister jmsConfigRegister;

    public JMSProviderConfigValidator(JmsConfigRegister jmsConfigRegister) {
        this.jmsConfigRegister = jmsConfigRegister;
    }

    @Override
    public void validateForAdd(JMSProviderConfig jmsProviderConfig) {
        // The duplicate test runs before the field checks, so a provider that is already
        // registered is reported as a duplicate even if its values would also fail validation.
        if (jmsConfigRegister.containsJmsProvider(jmsProviderConfig)) {
            throw new InvalidConfigException(
                    "JMS provider configuration with same value is already registered for jmsProviderName: "
                            + jmsProviderConfig.getName());
        }

        validate(jmsProviderConfig);
    }

    @Override
    public void validate(JMSProviderConfig jmsProviderConfig) {
        String jmsProviderConfigName = jmsProviderConfig.getName();

        // Each private check appends its messages here instead of throwing, so further checks can
        // add more messages to the same exception.
        List<String> errors = new ArrayList<>();
        validateReconnectionConfig(jmsProviderConfig.getReconnection(), jmsProviderConfigName, errors);
        if (!errors.isEmpty()) {
            throw new InvalidConfigException("Config validation failed.", errors);
        }
    }

    private void validateReconnectionConfig(
            JMSReconnectionConfig reconnection,
            String jmsProvider,
            List<String> errors
    ) {
        // A provider with no reconnection block has nothing to compare and passes this check.
        if (reconnection == null) {
            return;
        }
        int maxFrequency = reconnection.getMaxFrequency();
        int minFrequency = reconnection.getMinFrequency();
        // Equal values pass, and only a strictly smaller maximum fails. For example, minFrequency
        // 5 and maxFrequency 2 adds the message "maxFrequency: 2 is less than minFrequency: 5".
        if (maxFrequency < minFrequency) {
            errors.add("For " + jmsProvider + " JMS provider, reconnection values are invalid. maxFrequency: "
                    + maxFrequency + " is less than minFrequency: " + minFrequency);
        }
    }
}
