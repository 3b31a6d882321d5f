/*
 * Request stream that routes gateway requests for one named JMS provider service to the
 * JMSProviderRegister, passing the service's raw configuration text and schema to the common base
 * class.
 */
package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import com.dortaria.adapters.common.service.AdapterServiceRequestStream;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;

import net.jcip.annotations.ThreadSafe;

/**
 * An adapter service request stream implementation for JMSProviderRegister
 */
@ThreadSafe
final class JMSProviderRegisterRequestStream extends AdapterServiceRequestStream<JMSProviderConfig> {

    /**
     * Constructor
     */
    JMSProviderRegisterRequestStream(
        JMSProviderRegister register,
        String serviceName,
        String serviceConfig,
        String schema) {
        super(register, serviceName, serviceConfig, schema);
    }
}
