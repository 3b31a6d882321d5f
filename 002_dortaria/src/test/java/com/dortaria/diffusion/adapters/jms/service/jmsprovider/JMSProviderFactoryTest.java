package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.diffusion.adapters.jms.configuration.AdapterConfigProvider;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.AdapterServiceResetter;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.DefaultContextFactory;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProviderStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSMessageListenerFactory;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherServiceFactory;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.gateway.Gateway;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JMS provider from the adapter's configuration: its connection factory is looked up over JNDI
 * and its connection reported to the gateway status, here against a broker in this JVM.
 */
class JMSProviderFactoryTest {

    /**
     * JUnit gives each test a fresh directory, into which provider writes its configuration files.
     */
    @TempDir
    Path folder;

    /**
     * Writes a one-provider configuration named after the factory, validates it with the schema
     * and returns its single provider, named broker.
     */
    private JMSProviderConfig provider(String factoryName) throws Exception {
        Path file = Files.writeString(folder.resolve(factoryName + ".json"),
            "{\"id\": \"jms-adapter\", \"providers\": [{\"name\": \"broker\", \"jndiProperties\": {"
            + "\"java.naming.factory.initial\": \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\","
            + "\"java.naming.provider.url\": \"vm://localhost?broker.persistent=false&broker.useJmx=false\"},"
            + " \"connectionConfig\": {\"connectionFactoryName\": \"" + factoryName + "\"}}]}");
        // Serialization leaves out null fields, and getAndValidate reads the file through the
        // schema before the providers are taken.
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
            // The status register reports GREEN for the provider's name once start has connected.
            assertEquals(Gateway.StatusItem.Level.GREEN, status.getStatusItem("broker").getLevel());
            // Opening and closing a session shows the connection can be used, not just reported as
            // green.
            Session session = provider.createSession(TransactedMode.AUTO_ACKNOWLEDGE);
            session.close();
        }
        finally {
            provider.close();
        }

        // An unknown factory name fails in create itself with NamingException, before any start.
        assertThrows(NamingException.class, () -> factory.create(provider("NoSuchFactory"), resetter));
    }

    @Test
    void theReconnectorRestartsTheProvidersPublisherServicesOnAThreadNotInterrupted() throws Exception {
        // Each JMS session opened records whether the thread opening it was interrupted.
        final List<Boolean> interrupted = new CopyOnWriteArrayList<>();
        // The test waits for three createSession calls in all, one count per session the proxy
        // opens.
        final CountDownLatch sessions = new CountDownLatch(3);
        // The connection proxy records the interrupt flag on createSession and returns a session
        // whose every call answers null. getMetaData returns an empty metadata proxy, and every
        // other call gets null.
        final Connection connection = proxy(Connection.class, method -> {
            if (method.equals("createSession")) {
                interrupted.add(Thread.currentThread().isInterrupted());
                sessions.countDown();
                return proxy(Session.class, ignored -> null);
            }
            return method.equals("getMetaData") ? proxy(ConnectionMetaData.class, ignored -> null) : null;
        });
        // Every call on this factory, including createConnection, returns the same recording
        // connection.
        final ConnectionFactory broker = proxy(ConnectionFactory.class, method -> connection);
        final ObjectMapper objectMapper = new ObjectMapper();
        final JmsConfigRegister configs = new JmsConfigRegister(new SchemaReader(), objectMapper, new JMSRootConfig());
        final JMSProviderStatusRegister status = new JMSProviderStatusRegister();
        // The JNDI context is a proxy that ignores its environment and returns the broker factory
        // for any lookup.
        final JMSProviderRegister providers = new JMSProviderRegister(configs,
            new JMSProviderFactory(environment -> proxy(Context.class, method -> broker), status), status);
        final DiffusionPublisherRegister publishers = new DiffusionPublisherRegister(
            new DiffusionPublisherServiceFactory(providers, new JMSMessageListenerFactory(null, null, null), null, null), configs);
        // The resetter gets the publisher register and a subscriber register, which lets a
        // provider's reconnector restart their services.
        providers.setAdapterServiceResetter(
            new AdapterServiceResetter(publishers, new DiffusionSubscriberRegister(null, configs)));
        providers.register("broker_jmsProvider", provider("ConnectionFactory"), null);
        // A publisher service with no topic details still opens sessions on the provider.
        publishers.register("publisher", objectMapper.readValue(
            "{\"providerName\": \"broker\", \"topicDetails\": []}", JMSSubscriptionConfig.class), null);
        try {
            // The connection is lost: a second later the reconnector connects again and restarts the service.
            providers.get("broker").getJmsProvider().onException(new JMSException("lost"));
            assertTrue(sessions.await(5, TimeUnit.SECONDS), "the publisher service restarted");
            // Three false flags mean no session, including those opened after the reconnect, was
            // opened on an interrupted thread.
            assertEquals(List.of(false, false, false), interrupted);
        }
        finally {
            // Shuts the providers down even when an assertion fails.
            providers.shutdown();
        }
    }

    @Test
    void aPublisherServiceAddedAndRemovedLeavesNoSessionOpen() throws Exception {
        // Each JMS session opened is counted until it is closed.
        final AtomicInteger open = new AtomicInteger();
        // createSession increments the count, and close on that session decrements it, so the
        // count is the number of sessions still open.
        final Connection connection = proxy(Connection.class, method -> {
            if (method.equals("createSession")) {
                open.incrementAndGet();
                return proxy(Session.class, sessionMethod -> sessionMethod.equals("close") ? open.decrementAndGet() : null);
            }
            return method.equals("getMetaData") ? proxy(ConnectionMetaData.class, ignored -> null) : null;
        });
        final ObjectMapper objectMapper = new ObjectMapper();
        final JmsConfigRegister configs = new JmsConfigRegister(new SchemaReader(), objectMapper, new JMSRootConfig());
        final JMSProviderStatusRegister status = new JMSProviderStatusRegister();
        final JMSProviderRegister providers = new JMSProviderRegister(configs,
            new JMSProviderFactory(environment -> proxy(Context.class, method -> proxy(ConnectionFactory.class,
                ignored -> connection)), status), status);
        final DiffusionPublisherRegister publishers = new DiffusionPublisherRegister(
            new DiffusionPublisherServiceFactory(providers, new JMSMessageListenerFactory(null, null, null), null, null), configs);
        providers.register("broker_jmsProvider", provider("ConnectionFactory"), null);
        try {
            publishers.register("publisher", objectMapper.readValue(
                "{\"providerName\": \"broker\", \"topicDetails\": []}", JMSSubscriptionConfig.class), null);
            // Removing the publisher must close every session that registering it opened, bringing
            // the count back to 0.
            publishers.remove("publisher");
            assertEquals(0, open.get(), "sessions left open");
        }
        finally {
            providers.shutdown();
        }
    }

    /**
     * Answers get only the method name, with its arguments ignored. For methods returning a
     * primitive, a null answer makes the proxy call throw NullPointerException.
     */
    private static <T> T proxy(Class<T> type, Function<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.apply(method.getName())));
    }
}
