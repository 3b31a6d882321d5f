/*
 * Drives a JMS provider's reconnector by hand to check its backoff. The executor records each
 * delay in seconds and each scheduled attempt instead of running it, and the broker is a proxy
 * connection factory that throws while a flag says it is down. The test loses the connection, runs
 * a refused attempt and then a successful one, loses it again, and expects the delays 1, 2 and
 * then 1 again, so a success must reset the backoff to its minimum.
 */
package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

import org.junit.jupiter.api.Test;

/**
 * A provider's reconnection attempts, run by hand as the reconnector schedules them.
 */
class ReconnectorImplTest {

    @Test
    void aRefusedAttemptSchedulesTheNextAndALaterOutageStartsAgainFromTheMinimum() throws Exception {
        // The attempts the reconnector schedules are recorded with their delays, and run by the test.
        final List<Long> delays = new ArrayList<>();
        // Attempts are kept in scheduling order, so index 0 is the first attempt after an
        // exception and index 1 the retry it scheduled.
        final List<Runnable> attempts = new ArrayList<>();
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                delays.add(unit.toSeconds(delay));
                attempts.add(command);
                // A real future is returned so the reconnector can hold or cancel it, but its
                // no-op task sits a day out and never runs within the test.
                return super.schedule(() -> { }, 1, TimeUnit.DAYS);
            }
        };
        // The broker refuses connections while it is down.
        final AtomicBoolean down = new AtomicBoolean();
        // Only getMetaData gives a non-null answer, a metadata proxy whose methods all return
        // null.
        final Connection connection = proxy(Connection.class,
            method -> method.equals("getMetaData") ? proxy(ConnectionMetaData.class, ignored -> null) : null);
        // Every factory method, whatever its arguments, fails while down and otherwise returns the
        // same connection.
        final ConnectionFactory broker = (ConnectionFactory) Proxy.newProxyInstance(
            ConnectionFactory.class.getClassLoader(), new Class<?>[] {ConnectionFactory.class}, (proxy, method, args) -> {
                if (down.get()) {
                    throw new JMSException("down");
                }
                return connection;
            });
        // An empty root configuration is enough for the two registers, which the resetter needs
        // but this test never fills.
        final JmsConfigRegister configs = new JmsConfigRegister(new SchemaReader(), new ObjectMapper(), new JMSRootConfig());
        final JMSProvider provider = new JMSProvider(
            new ObjectMapper().readValue("{\"name\": \"broker\", \"connectionConfig\": {\"connectionFactoryName\": \"f\"}}",
                JMSProviderConfig.class),
            broker,
            // Reconnection from 1 s, doubling up to 10 s, as the factory builds it.
            new ReconnectorImpl(executor, new ReconnectorImpl.BackoffFrequencies(1, 10), null, new JMSProviderStatusRegister()),
            new AdapterServiceResetter(new DiffusionPublisherRegister(null, configs), new DiffusionSubscriberRegister(null, configs)));
        provider.start();
        try {
            // A first outage: the attempt after 1 s is refused, the one 2 s later connects.
            down.set(true);
            provider.onException(new JMSException("lost"));
            // Running the first attempt while down leaves the provider unconnected and, as the
            // delays checked below show, schedules a retry after 2 s.
            attempts.get(0).run();
            assertEquals(JMSProviderState.NOT_CONNECTED, provider.getState());
            down.set(false);
            attempts.get(1).run();
            assertEquals(JMSProviderState.CONNECTED, provider.getState());

            // A later outage: the first attempt comes after 1 s again, not after the 4 s that would follow 2.
            provider.onException(new JMSException("lost again"));
            assertEquals(List.of(1L, 2L, 1L), delays);
        }
        finally {
            // Shutdown sits in finally so a failed assertion still stops the provider.
            provider.shutdown();
        }
    }

    /**
     * Answers depend only on the method name; the arguments are ignored.
     */
    private static <T> T proxy(Class<T> type, Function<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.apply(method.getName())));
    }
}
