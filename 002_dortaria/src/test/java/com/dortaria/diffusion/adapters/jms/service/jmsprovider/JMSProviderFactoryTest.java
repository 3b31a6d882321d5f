package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.diffusion.adapters.jms.configuration.AdapterConfigProvider;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.AdapterServiceResetter;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.DefaultContextFactory;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProviderStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Session;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JMS provider from the adapter's configuration: its connection factory is looked up over JNDI
 * and its connection reported to the gateway status (H3), here against a broker in this JVM.
 */
class JMSProviderFactoryTest {

    @TempDir
    Path folder;

    private JMSProviderConfig provider(String factoryName) throws Exception {
        Path file = Files.writeString(folder.resolve(factoryName + ".json"),
            "{\"id\": \"jms-adapter\", \"providers\": [{\"name\": \"broker\", \"jndiProperties\": {"
            + "\"java.naming.factory.initial\": \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\","
            + "\"java.naming.provider.url\": \"vm://localhost?broker.persistent=false&broker.useJmx=false\"},"
            + " \"connectionConfig\": {\"connectionFactoryName\": \"" + factoryName + "\"}}]}");
        return new AdapterConfigProvider(
            new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL), new SchemaReader())
            .getAndValidate(file.toString()).getProviders().iterator().next();
    }

    @Test
    void connectsThroughJndiAndReportsTheProviderGreenThenRefusesAnUnknownFactory() throws Exception {
        JMSProviderStatusRegister status = new JMSProviderStatusRegister();
        JMSProviderFactory factory = new JMSProviderFactory(new DefaultContextFactory(), status);
        AdapterServiceResetter resetter = new AdapterServiceResetter(null, null);

        JMSProvider provider = factory.create(provider("ConnectionFactory"), resetter);
        provider.start();
        try {
            assertEquals(Gateway.StatusItem.Level.GREEN, status.getStatusItem("broker").getLevel());
            Session session = provider.createSession(TransactedMode.AUTO_ACKNOWLEDGE);
            session.close();
        }
        finally {
            provider.close();
        }

        assertThrows(NamingException.class, () -> factory.create(provider("NoSuchFactory"), resetter));
    }
}
