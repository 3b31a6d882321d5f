/*
 * Builds a JMSProvider from its configuration by pairing a ReconnectorImpl with a JMS
 * ConnectionFactory looked up through JNDI. The reconnector takes the minimum and maximum
 * reconnection frequencies and reports to the shared status register. The InitialContextFactory
 * and status register are fixed at construction and shared by every provider this factory makes,
 * and all fields are final, so create can run on several threads at once. A failed JNDI lookup
 * reaches the caller as a NamingException from create, and no provider is built.
 */
package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSReconnectionConfig;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.AdapterServiceResetter;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProviderStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.Reconnector;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.ReconnectorImpl;

import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating JMSProvider instances.
 */
@ThreadSafe
public final class JMSProviderFactory {
    private final static Logger LOG = LoggerFactory.getLogger(JMSProviderFactory.class);
    /**
     * Each lookup asks it for a new Context, which is closed again as soon as the lookup finishes.
     */
    private final InitialContextFactory initialContextFactory;
    private final JMSProviderStatusRegister jmsProviderStatusRegister;

    public JMSProviderFactory(
        InitialContextFactory initialContextFactory,
        JMSProviderStatusRegister jmsProviderStatusRegister) {
        this.initialContextFactory = initialContextFactory;
        this.jmsProviderStatusRegister = jmsProviderStatusRegister;
    }

    public JMSProvider create(JMSProviderConfig jmsProviderConfig,
        AdapterServiceResetter adapterServiceResetter) throws NamingException {
        JMSReconnectionConfig reconnectionConfig = jmsProviderConfig.getReconnection();

        // The reconnector is built before the JNDI lookup, so if the lookup throws, this
        // reconnector is left unused and nothing is returned.
        Reconnector reconnector = new ReconnectorImpl(
            reconnectionConfig.getMinFrequency(),
            reconnectionConfig.getMaxFrequency(),
            jmsProviderStatusRegister);
        ConnectionFactory connectionFactory = fetchConnectionFactory(
            jmsProviderConfig.getJndiProperties(),
            jmsProviderConfig.getConnectionConfig().getConnectionFactoryName());

        return new JMSProvider(jmsProviderConfig, connectionFactory, reconnector, adapterServiceResetter);
    }
    
    /**
     * Creates a JNDI client and connects to lookup the provides the JMS
     * {@link ConnectionFactory}.
     *
     * @param jndiProperties  JNDI connection properties.
     * @param connectionFactoryName  JNDI name of {@link ConnectionFactory}.
     * @return a JMS {@link ConnectionFactory}.
     * @throws NamingException no {@link ConnectionFactory} found.
     */
    private ConnectionFactory fetchConnectionFactory(
        Map<String, String> jndiProperties,
        String connectionFactoryName) throws NamingException {
        // The thread's context class loader is switched to this class's loader for the lookup,
        // because JNDI implementations commonly load their classes through the context loader. The
        // outer finally puts the caller's loader back even when the lookup or the cast throws.
        Thread thisThread = Thread.currentThread();
        ClassLoader originalCL = thisThread.getContextClassLoader();
        try {
            thisThread.setContextClassLoader(this.getClass().getClassLoader());

            Properties properties = new Properties();
            properties.putAll(jndiProperties);

            // Mask the credentials before logging the properties
            Properties loggedProperties = new Properties();
            loggedProperties.putAll(properties);
            if (loggedProperties.containsKey(Context.SECURITY_CREDENTIALS)) {
                loggedProperties.put(Context.SECURITY_CREDENTIALS, "****");
            }
            LOG.debug("Connecting to JNDI: {}", loggedProperties);

            Context jndiContext = this.initialContextFactory.getInitialContext(properties);
            try {
                // The cast throws ClassCastException if the object bound under that name is not a
                // ConnectionFactory. The inner finally then still closes the context.
                return (ConnectionFactory) jndiContext.lookup(connectionFactoryName);
            }
            finally {
                try {
                    jndiContext.close();
                }
                catch (NamingException e) {
                    // A failure to close is only logged, so it never replaces the looked-up
                    // factory or the lookup's own exception.
                    LOG.warn("Failed to close JNDI context", e);
                }
            }
        }
        finally {
            thisThread.setContextClassLoader(originalCL);
        }
    }
}
