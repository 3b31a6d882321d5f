/*
 * Holds one registered JMS provider together with the configuration it was created from, its
 * provider and service names, and the gateway Service that represents it. Everything except the
 * Service is final. The Service is replaced through setService when the gateway updates it, and
 * its getter and setter both synchronize on this object so readers see the latest value.
 */
package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * <p>Container class for {@link JMSProvider} wrapped configurations.</p>
 */
@ThreadSafe
public final class JMSProviderService implements AdapterService {

    private final JMSProviderConfig providerConfig;
    private final JMSProvider jmsProvider;
    private final String providerName;
    private final String serviceName;
    /**
     * The only mutable field; it is read and written only under this object's lock.
     */
    @GuardedBy("this")
    private Gateway.Service service;


    public JMSProviderService(
        final Gateway.Service service,
        final JMSProviderConfig providerConfig,
        final JMSProvider jmsProvider,
        String jmsProviderName, String serviceName) {
        this.service = service;
        this.providerConfig = providerConfig;
        this.jmsProvider = jmsProvider;
        this.providerName = jmsProviderName;
        this.serviceName = serviceName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Gateway.Service getService() {
        return this.service;
    }

    /**
     * @throws UnsupportedOperationException always.
     */
    @Override
    public OperationsStatusRegister getOperationsStatusRegister() {
        // This service type has no operations, so callers must not expect an operations register
        // from it.
        throw new UnsupportedOperationException("Operations are not supported by this service");
    }

    /**
     * @return adapter provider configuration.
     */
    public JMSProviderConfig getProviderConfig() {
        return providerConfig;
    }

    /**
     * Sets the service.
     *
     * @param service  service
     */
    public synchronized void setService(Gateway.Service service) {
        this.service = service;
    }

    /**
     * @return the {@link JMSProvider}.
     */
    public JMSProvider getJmsProvider() {
        return jmsProvider;
    }

    /**
     * @return the string name of the jms provider
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * @return the string name of the service
     */
    public String getServiceName() {
        return serviceName;
    }
}
