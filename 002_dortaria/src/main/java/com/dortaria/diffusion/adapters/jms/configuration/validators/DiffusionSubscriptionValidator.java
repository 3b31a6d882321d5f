/*
 * Validates a Diffusion subscription config against the two registers it is given. On add, it
 * first rejects a config the config register already holds and then runs the shared check that the
 * config's JMS provider name is registered. Each check throws InvalidConfigException as soon as it
 * fails, so only one problem is reported per call.
 */
package com.dortaria.diffusion.adapters.jms.configuration.validators;

import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.service.ServiceValidator;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class DiffusionSubscriptionValidator
        implements ServiceValidator<DiffusionSubscription> {

    /**
     * Used only for the duplicate check on add.
     */
    private final JmsConfigRegister jmsConfigRegister;
    /**
     * Used by validate to confirm that the named provider is known.
     */
    private final JMSProviderRegister jmsProviderRegister;

    public DiffusionSubscriptionValidator(
            JmsConfigRegister jmsConfigRegister,
            JMSProviderRegister jmsProviderRegister) {
        this.jmsConfigRegister = jmsConfigRegister;
        this.jmsProviderRegister = jmsProviderRegister;
    }

    /**
     * Validate the given Diffusion subscription config before performing any action.
     *
     * @param diffusionSubscription The Diffusion Subscription config to be registered
     */
    @Override
    public void validateForAdd(DiffusionSubscription diffusionSubscription) {
        // The duplicate check runs before the provider check. A duplicate config that also names
        // an unregistered provider therefore reports only the duplicate.
        if (jmsConfigRegister.containsDiffusionSubscription(diffusionSubscription)) {
            throw new InvalidConfigException(
                    "Diffusion Subscription configuration with same value is already registered for jmsProviderName: "
                            + diffusionSubscription.getProviderName());
        }

        // The add path ends in the same check that plain validation uses, so any rule added to
        // validate also applies to add.
        validate(diffusionSubscription);
    }

    @Override
    public void validate(DiffusionSubscription diffusionSubscription) {
        String jmsProviderName = diffusionSubscription.getProviderName();
        if (!jmsProviderRegister.contains(jmsProviderName)) {
            // Throws at the first failure rather than collecting messages, unlike the JMS
            // subscription validator.
            throw new InvalidConfigException("JMS provider name [" + jmsProviderName + "] is not registered.");
        }
    }
}
