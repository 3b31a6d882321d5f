package com.dortaria.diffusion.adapters.jms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.adapters.common.gateway.ServiceRequestStreamImpl;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandler;
import com.dortaria.diffusion.adapters.jms.clients.gateway.services.JMSServiceRegister;
import com.dortaria.diffusion.adapters.jms.clients.gateway.services.JMSServiceTypeRegister;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.TopicsImpl;
import com.dortaria.diffusion.client.impl.ClientThreadPools;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * The adapter started as its runner starts it, with no server to reach: it still answers
 * the gateway's requests for its configuration, status and operations, and its operations
 * pause it and shut it down. Its services, registered from its configuration as the gateway's
 * first registration does, relay topic values to a broker in this JVM.
 */
class JMSAdapterServiceTest {

    /**
     * JUnit gives each test a fresh directory, and every configuration file of the test is written
     * into it.
     */
    @TempDir
    Path folder;

    @Test
    void startsAnswersTheGatewayAndShutsDownThroughItsOperations() throws Exception {
        // Binding port 0 makes the operating system pick a free port, and closing the socket at
        // once leaves that port with no listener for the adapter's ws URL.
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A reconnect interval of 100000 ms is far longer than any wait in this test.
        final Path config = Files.writeString(folder.resolve("adapter.json"),
            "{\"id\": \"jms-adapter-1\", \"diffusion\": {\"url\": \"ws://localhost:" + port + "\","
            + " \"reconnectIntervalMs\": 100000}}");
        // The container as AdapterRunner.main builds it.
        final MutablePicoContainer container = new PicoBuilder()
            .withCaching().withConstructorInjection().withLifecycle().withLocking().build();
        // The test expects start to leave the count at 1 for a valid configuration and a SHUTDOWN
        // operation to bring it to 0.
        final CountDownLatch runnerLatch = new CountDownLatch(1);
        final JMSAdapterService adapter = new JMSAdapterService(container, runnerLatch, config.toString());

        adapter.start();
        assertEquals(1, runnerLatch.getCount(), "a valid configuration keeps the adapter running");
        final ServiceRequestStreamImpl requests = container.getComponent(ServiceRequestStreamImpl.class);

        // Every assertion reads a responder's list right after its request returns, so the test
        // relies on these responders being called before the request method returns.
        final List<String> answers = new ArrayList<>();
        requests.getConfiguration(new Gateway.ConfigurationResponder() {
            @Override
            public void respond(String schema, String configuration) {
                answers.add(configuration);
            }

            @Override
            public void fail(String reason) {
                answers.add("failed: " + reason);
            }
        });
        // The configuration handed back must be the one written above, which is known by its id
        // jms-adapter-1.
        assertTrue(answers.get(0).contains("jms-adapter-1"), answers.get(0));

        final List<String> operations = new ArrayList<>();
        requests.getOperations(new Gateway.OperationsResponder() {
            @Override
            public void respond(List<Gateway.Operation> list) {
                list.forEach(operation -> operations.add(operation.getName()));
            }

            @Override
            public void fail(String reason) {
                operations.add("failed: " + reason);
            }
        });
        // The names are sorted before they are compared, so the order in which the adapter lists
        // its operations does not matter. RESTART is not among them.
        assertEquals(List.of("PAUSE", "RESUME", "SHUTDOWN"), operations.stream().sorted().toList());

        final List<Gateway.StatusItem> statuses = new ArrayList<>();
        final List<String> outcomes = new ArrayList<>();
        // This one responder is shared by all three invocations, so entries in outcomes follow
        // call order: PAUSE at 0, RESTART at 1, SHUTDOWN at 2.
        final Gateway.InvocationResponder invocation = new Gateway.InvocationResponder() {
            @Override
            public void respond(String output) {
                outcomes.add("ok");
            }

            @Override
            public void fail(String reason) {
                outcomes.add("failed: " + reason);
            }
        };
        // Pausing first means the status request below is answered by a paused adapter.
        requests.invokeOperation("PAUSE", null, invocation);
        requests.getStatus(new Gateway.StatusResponder() {
            @Override
            public void respond(List<Gateway.StatusItem> items) {
                statuses.addAll(items);
            }

            @Override
            public void fail(String reason) {
                // A failed status request also appends to outcomes, which would shift the indices
                // read below and fail those assertions.
                outcomes.add("status failed: " + reason);
            }
        });
        assertFalse(statuses.isEmpty(), "the paused adapter reports its status");
        // RESTART is not an offered operation, so it must fail with a reason that starts with
        // "Operation for 'RESTART'", as checked at index 1.
        requests.invokeOperation("RESTART", null, invocation);
        requests.invokeOperation("SHUTDOWN", null, invocation);

        assertEquals("ok", outcomes.get(0));
        assertTrue(outcomes.get(1).startsWith("failed: Operation for 'RESTART'"), outcomes.get(1));
        assertEquals("ok", outcomes.get(2));
        // Waits at most 5 seconds. await returns false if the latch is still open by then, and
        // that fails the test.
        assertTrue(runnerLatch.await(5, TimeUnit.SECONDS), "shutting down releases the runner");
    }

    @Test
    void relaysTopicValuesAsTextMessagesAndResumesTheSubscription() throws Exception {
        // The sections string begins with a comma because config appends it right after the
        // providers array, inside the root object. Passing null as answers makes every session
        // request complete at once.
        try (Relay relay = new Relay("vm://relay?broker.persistent=false&broker.useJmx=false",
            ", \"subscriber\": {\"subscriptions\": [{\"providerName\": \"broker\","
                + " \"topicDetails\": [{\"diffusionTopic\": \"diff/out\", \"destinationType\": \"TOPIC\","
                + " \"mapToSingleJMSDestination\": \"jms.out\"}]}]}", null)) {
            // A non-durable JMS topic consumer only receives messages sent after it exists, so it
            // is created before any value is notified.
            final MessageConsumer consumer = relay.consumer("jms.out");

            // The server's subscription and value, on the session's inbound thread.
            relay.notify(() -> {
                // Subscription id 1 binds the path diff/out to a STRING specification, and the
                // value notified under id 1 is then routed to that path's streams.
                relay.routing.notifySubscription(1, "diff/out", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("first"));
            });
            // receive returns null when 5 seconds pass with no message, and the cast-and-get then
            // fails the test with a NullPointerException.
            assertEquals("first", ((TextMessage) consumer.receive(5000)).getText());

            final List<String> outcomes = new ArrayList<>();
            final Gateway.InvocationResponder invocation = new Gateway.InvocationResponder() {
                @Override
                public void respond(String output) {
                    outcomes.add("ok");
                }

                @Override
                public void fail(String reason) {
                    outcomes.add("failed: " + reason);
                }
            };
            final ServiceRequestStreamImpl requests = relay.container.getComponent(ServiceRequestStreamImpl.class);
            // PAUSE then RESUME must both answer "ok". The value sent after them must still reach
            // jms.out, which shows the subscription was resumed.
            requests.invokeOperation("PAUSE", null, invocation);
            requests.invokeOperation("RESUME", null, invocation);
            assertEquals(List.of("ok", "ok"), outcomes);
            relay.notify(() -> relay.routing.notifyValue(null, 1, relay.string("second")));
            assertEquals("second", ((TextMessage) consumer.receive(5000)).getText());
        }
    }

    @Test
    void aSubscriberServiceAddedOnceTheSessionIsConnectedRelaysTopicValues() throws Exception {
        // The session is connected and registered: the providers of the configuration are up.
        try (Relay relay = new Relay("vm://added?broker.persistent=false&broker.useJmx=false", "", null)) {
            final MessageConsumer consumer = relay.consumer("jms.added");
            // Then the gateway adds a subscriber service.
            relay.services("DIFFUSION_SUBSCRIBER").addService("added", "",
                "{\"providerName\": \"broker\", \"topicDetails\": [{\"diffusionTopic\": \"diff/added\","
                + " \"destinationType\": \"TOPIC\", \"mapToSingleJMSDestination\": \"jms.added\"}]}");

            // These notifications come after the service was added, so the routing must already
            // hold the new service's stream.
            relay.notify(() -> {
                relay.routing.notifySubscription(1, "diff/added", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("value"));
            });
            final TextMessage message = (TextMessage) consumer.receive(5000);
            // Checking for null turns a timeout into a plain assertion failure instead of a
            // NullPointerException.
            assertEquals("value", message == null ? null : message.getText());
        }
    }

    @Test
    void aSubscriberServiceWithOptionsButNoTimeToLiveSendsMessagesThatNeverExpire() throws Exception {
        try (Relay relay = new Relay("vm://options?broker.persistent=false&broker.useJmx=false", "", null)) {
            final MessageConsumer consumer = relay.consumer("jms.options");
            // The options set only a priority, with no time to live.
            relay.services("DIFFUSION_SUBSCRIBER").addService("options", "",
                "{\"providerName\": \"broker\", \"topicDetails\": [{\"diffusionTopic\": \"diff/options\","
                + " \"destinationType\": \"TOPIC\", \"mapToSingleJMSDestination\": \"jms.options\"}],"
                + " \"options\": {\"priority\": 9}}");

            relay.notify(() -> {
                relay.routing.notifySubscription(1, "diff/options", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("value"));
            });
            final TextMessage message = (TextMessage) consumer.receive(5000);
            // In JMS, an expiration of 0 means the message never expires, and priority 9 shows
            // that the configured option reached the producer.
            assertEquals(List.of("value", 9, 0L), message == null ? null
                : List.of(message.getText(), message.getJMSPriority(), message.getJMSExpiration()));
        }
    }

    @Test
    void everySubscriberServiceOfAProviderRelaysTopicValuesAfterTheProviderIsUpdated() throws Exception {
        // The same broker URL is kept so that the updated provider service below points at the
        // same embedded broker.
        final String broker = "vm://update?broker.persistent=false&broker.useJmx=false";
        try (Relay relay = new Relay(broker, "", null)) {
            final List<MessageConsumer> consumers = new ArrayList<>();
            // Two subscriber services, a and b, are created on the one provider, each with its own
            // Diffusion topic and JMS destination. Each consumer is created before its service.
            for (String name : List.of("a", "b")) {
                consumers.add(relay.consumer("jms." + name));
                relay.services("DIFFUSION_SUBSCRIBER").addService(name, "", "{\"providerName\": \"broker\","
                    + " \"topicDetails\": [{\"diffusionTopic\": \"diff/" + name + "\", \"destinationType\":"
                    + " \"TOPIC\", \"mapToSingleJMSDestination\": \"jms." + name + "\"}]}");
            }

            // The provider service, as the gateway updates it: the same name, another property.
            relay.services("JMS_PROVIDER_REGISTRATION").updateService("broker_jmsProvider", "",
                "{\"name\": \"broker\", \"jndiProperties\": {\"java.naming.factory.initial\":"
                + " \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\", \"java.naming.provider.url\": \""
                + broker + "\"}, \"connectionConfig\": {\"connectionFactoryName\": \"ConnectionFactory\"},"
                + " \"reconnection\": {\"minFrequency\": 2}}");

            // Distinct subscription ids 1 and 2 keep the two paths apart, so "to a" is routed only
            // to diff/a and "to b" only to diff/b.
            relay.notify(() -> {
                relay.routing.notifySubscription(1, "diff/a", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifySubscription(2, "diff/b", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("to a"));
                relay.routing.notifyValue(null, 2, relay.string("to b"));
            });
            final List<String> received = new ArrayList<>();
            // The consumers are read in the order a, b, so the received list lines up with the
            // expected order.
            for (MessageConsumer consumer : consumers) {
                final TextMessage message = (TextMessage) consumer.receive(5000);
                received.add(message == null ? null : message.getText());
            }
            assertEquals(List.of("to a", "to b"), received);
        }
    }

    @Test
    void aRestartedOrRemovedSubscriberServiceLeavesNoStreamAndSendsEachValueOnce() throws Exception {
        // The server answers the session's requests after it has sent their notifications.
        final List<CompletableFuture<Object>> requests = new CopyOnWriteArrayList<>();
        // Each session request gets a new incomplete future, recorded in requests. Through the
        // fake sessions, these stay pending until answer completes them.
        final Supplier<CompletableFuture<?>> answers = () -> {
            final CompletableFuture<Object> request = new CompletableFuture<>();
            requests.add(request);
            return request;
        };
        try (Relay relay = new Relay("vm://restart?broker.persistent=false&broker.useJmx=false", "", answers)) {
            final MessageConsumer consumer = relay.consumer("jms.s");
            final ServiceRequestHandler subscribers = relay.services("DIFFUSION_SUBSCRIBER");
            final String service = "{\"providerName\": \"broker\", \"topicDetails\": [{\"diffusionTopic\":"
                + " \"diff/s\", \"destinationType\": \"TOPIC\", \"mapToSingleJMSDestination\": \"jms.s\"}]}";
            subscribers.addService("s", "", service);
            // Completing the pending requests is queued on the inbound pool after the
            // notifications already sent. The CopyOnWriteArrayList lets adapter threads add
            // requests while this runs.
            final Runnable answer = () -> relay.notify(() -> {
                requests.forEach(request -> request.complete(null));
                requests.clear();
            });
            relay.notify(() -> {
                relay.routing.notifySubscription(1, "diff/s", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("first"));
            });
            answer.run();
            assertEquals("first", ((TextMessage) consumer.receive(5000)).getText());

            // The gateway updates the service: it unsubscribes and subscribes again.
            subscribers.updateService("s", "",
                service.replaceFirst("\\{", "{\"transactedMode\": \"AUTO_ACKNOWLEDGE\", "));
            // The update inserted transactedMode after the first brace, so the new configuration
            // differs from the old one. The server then ends subscription 1 and opens 2 on the
            // same path, sending the current value "first" again.
            relay.notify(() -> {
                relay.routing.notifyUnsubscription(1, Topics.UnsubscribeReason.REQUESTED);
                relay.routing.notifySubscription(2, "diff/s", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 2, relay.string("first"));
            });
            answer.run();
            relay.notify(() -> relay.routing.notifyValue(null, 2, relay.string("second")));
            final List<String> received = new ArrayList<>();
            // Drains the consumer until a full second passes with no message, so any duplicate of
            // a value would also be collected.
            for (TextMessage message; (message = (TextMessage) consumer.receive(1000)) != null;) {
                received.add(message.getText());
            }
            // "first" is re-sent once under subscription 2, after the first "first" was already
            // read above, and "second" arrives once. A leftover stream from the old service would
            // add a second copy.
            assertEquals(List.of("first", "second"), received);

            // Once it is removed, a value still on its way reaches no stream of the service.
            subscribers.removeService("s");
            // A fallback stream gets values that reach no other stream. It is added only after the
            // service is removed.
            final List<String> unrouted = new CopyOnWriteArrayList<>();
            relay.topics.addFallbackStream(String.class, new Topics.ValueStream.Default<>() {
                @Override
                public void onValue(String path, TopicSpecification specification, String old, String value) {
                    unrouted.add(value);
                }
            });
            // The expected list starts with "second", the value the topic already held when the
            // fallback stream was added, followed by "third".
            relay.notify(() -> relay.routing.notifyValue(null, 2, relay.string("third")));
            // Once the service is removed, nothing may reach jms.s within one second.
            assertNull(consumer.receive(1000));
            assertEquals(List.of("second", "third"), unrouted);
        }
    }

    @Test
    void subscriberServicesOfOneTopicSendItsValuesToTheirOwnDestinations() throws Exception {
        try (Relay relay = new Relay("vm://destinations?broker.persistent=false&broker.useJmx=false", "", null)) {
            final ServiceRequestHandler subscribers = relay.services("DIFFUSION_SUBSCRIBER");
            // The %s placeholder fills in the destination suffix, so all the services share the
            // topic diff/b and differ only in destination.
            final String service = "{\"providerName\": \"broker\", \"topicDetails\": [{\"diffusionTopic\":"
                + " \"diff/b\", \"destinationType\": \"TOPIC\", \"mapToSingleJMSDestination\": \"jms.%s\"}]}";
            final List<MessageConsumer> consumers = new ArrayList<>();
            // Consumers for b, c and d exist before any value is sent. At first only b and c have
            // services, and d is the destination c is later moved to.
            for (String name : List.of("b", "c", "d")) {
                consumers.add(relay.consumer("jms." + name));
            }
            subscribers.addService("b", "", String.format(service, "b"));
            subscribers.addService("c", "", String.format(service, "c"));
            relay.notify(() -> {
                relay.routing.notifySubscription(1, "diff/b", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("first"));
            });
            // Only c's "first" is read here. b's "first" stays queued and is drained below, which
            // is why b's list ends up holding both "first" and "second".
            final TextMessage first = (TextMessage) consumers.get(1).receive(5000);
            assertEquals("first", first == null ? null : first.getText());

            // The gateway updates service c with another destination, then the topic is set.
            subscribers.updateService("c", "", String.format(service, "d"));
            // After the update, c sends to jms.d and not jms.c. c's list is therefore empty, while
            // d gets the re-sent "first" followed by "second".
            relay.notify(() -> relay.routing.notifyValue(null, 1, relay.string("second")));
            final List<List<String>> received = new ArrayList<>();
            for (MessageConsumer consumer : consumers) {
                final List<String> texts = new ArrayList<>();
                // Each consumer is drained until one second passes with nothing, so the lists hold
                // everything that arrived.
                for (TextMessage message; (message = (TextMessage) consumer.receive(1000)) != null;) {
                    texts.add(message.getText());
                }
                received.add(texts);
            }
            // Service c's new stream gets the topic's current value when it subscribes again.
            assertEquals(List.of(List.of("first", "second"), List.of(), List.of("first", "second")), received);
        }
    }

    @Test
    void aSubscriberServiceOfATopicRelaysItsValuesOnceAfterAnotherServiceOfItIsRemoved() throws Exception {
        try (Relay relay = new Relay("vm://scope?broker.persistent=false&broker.useJmx=false", "", null)) {
            // The server keeps the session subscribed to the topic while a selection scope selects it.
            final Set<String> scopes = ConcurrentHashMap.newKeySet();
            // The proxy imitates the server. subscribe records its selection scope, which is the
            // second argument when that is a String and the default scope otherwise. unsubscribe
            // removes the scope, and once no scope is left it notifies the end of subscription 1.
            final Topics topics = (Topics) Proxy.newProxyInstance(Topics.class.getClassLoader(),
                new Class<?>[] {Topics.class}, (proxy, method, args) -> {
                    final String scope = args != null && args.length == 2 && args[1] instanceof String
                        ? (String) args[1] : Topics.DEFAULT_SELECTION_SCOPE;
                    if (method.getName().equals("subscribe")) {
                        scopes.add(scope);
                    }
                    else if (method.getName().equals("unsubscribe") && scopes.remove(scope) && scopes.isEmpty()) {
                        relay.notify(() -> relay.routing.notifyUnsubscription(1, Topics.UnsubscribeReason.REQUESTED));
                    }
                    // Every call, whatever its name, is still passed on to the relay's real
                    // TopicsImpl.
                    return method.invoke(relay.topics, args);
                });
            // Handing this proxy over, instead of relay.topics, lets the test watch how the
            // subscriber services subscribe and unsubscribe.
            relay.container.getComponent(DiffusionSubscriberRegister.class).resetSubscriptions(topics);
            final ServiceRequestHandler subscribers = relay.services("DIFFUSION_SUBSCRIBER");
            final MessageConsumer consumer = relay.consumer("jms.e");
            // Services e and f select the same topic diff/e but send to different destinations,
            // jms.e and jms.f.
            subscribers.addService("e", "", "{\"providerName\": \"broker\", \"topicDetails\": [{\"diffusionTopic\":"
                + " \"diff/e\", \"destinationType\": \"TOPIC\", \"mapToSingleJMSDestination\": \"jms.e\"}]}");
            subscribers.addService("f", "", "{\"providerName\": \"broker\", \"topicDetails\": [{\"diffusionTopic\":"
                + " \"diff/e\", \"destinationType\": \"TOPIC\", \"mapToSingleJMSDestination\": \"jms.f\"}]}");
            relay.notify(() -> {
                relay.routing.notifySubscription(1, "diff/e", Diffusion.newTopicSpecification(TopicType.STRING));
                relay.routing.notifyValue(null, 1, relay.string("first"));
            });
            assertEquals("first", ((TextMessage) consumer.receive(5000)).getText());

            // Removing f must keep e subscribed. Only "second" may follow on jms.e, exactly once.
            subscribers.removeService("f");
            relay.notify(() -> relay.routing.notifyValue(null, 1, relay.string("second")));
            final List<String> received = new ArrayList<>();
            for (TextMessage message; (message = (TextMessage) consumer.receive(1000)) != null;) {
                received.add(message.getText());
            }
            assertEquals(List.of("second"), received);
            // e's status must still report its subscription after f is gone.
            assertTrue(relay.container.getComponent(DiffusionSubscriberRegister.class).getStatuses("e").stream()
                .anyMatch(status -> status.getDescription().equals("Subscribed to selector: diff/e")));
        }
    }

    @Test
    void aProviderServiceUpdatedFromAnAbsentBrokerToAPresentOneReadsConnected() throws Exception {
        // The working broker URL, which the provider is moved to by the update below.
        final String broker = "vm://fixed?broker.persistent=false&broker.useJmx=false";
        try (Relay relay = new Relay(broker, "", null)) {
            final ServiceRequestHandler providers = relay.services("JMS_PROVIDER_REGISTRATION");
            final String provider = "{\"name\": \"far\", \"jndiProperties\": {\"java.naming.factory.initial\":"
                + " \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\", \"java.naming.provider.url\": \"%s\"},"
                + " \"connectionConfig\": {\"connectionFactoryName\": \"ConnectionFactory\"},"
                + " \"reconnection\": {\"minFrequency\": 1, \"maxFrequency\": 1}}";
            // The first configuration points at a port that was free a moment ago, so this
            // provider starts without a broker. Its reconnection frequency of 1 makes it retry
            // often.
            providers.addService("far_jmsProvider", "", String.format(provider, "tcp://127.0.0.1:" + freePort()));
            providers.updateService("far_jmsProvider", "", String.format(provider, broker));

            // Long enough for the reconnector of the provider it replaced to try the absent broker again.
            Thread.sleep(2500);
            // The status list must hold exactly this one item, so any report from the replaced
            // provider's reconnector would fail the test.
            assertEquals(List.of("Connected to far JMS provider"), relay.container
                .getComponent(JMSProviderRegister.class).getStatuses("far_jmsProvider").stream()
                .map(Gateway.StatusItem::getDescription).toList());
        }
    }

    @Test
    void shutdownEndsTheThreadsThatReconnectTheSessionAndTheBroker() throws Exception {
        // Snapshot of the live threads before the adapter starts, so only threads it creates are
        // looked for afterwards.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        final CountDownLatch runnerLatch = new CountDownLatch(1);
        final MutablePicoContainer container = container();
        // Both the server and the broker URL point at ports that were free a moment ago, so both
        // the session and the provider keep reconnecting.
        final String config = config("tcp://127.0.0.1:" + freePort(), "");
        new JMSAdapterService(container, runnerLatch, config).start();
        // The provider's broker is not there either: its reconnector retries it.
        container.getComponent(JMSServiceRegister.class).registerServices(Files.readString(Path.of(config)));

        // Shutdown goes through the gateway operation, the same way as in the first test. The
        // responder ignores the outcome because the latch below is what gets checked.
        container.getComponent(ServiceRequestStreamImpl.class).invokeOperation("SHUTDOWN", null,
            new Gateway.InvocationResponder() {
                @Override
                public void respond(String output) {
                }

                @Override
                public void fail(String reason) {
                }
            });

        assertTrue(runnerLatch.await(5, TimeUnit.SECONDS), "shutting down releases the runner");
        // Threads get up to 10 seconds to end. The list is checked every 100 ms and the wait stops
        // early once no new non-daemon thread is left.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        List<Thread> left;
        do {
            Thread.sleep(100);
            left = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !thread.isDaemon() && !before.contains(thread)).toList();
        }
        while (!left.isEmpty() && System.nanoTime() < deadline);
        // Thread names, not the Thread objects, are compared, so a failure shows which threads
        // remained. Daemon threads are ignored.
        assertEquals(List.of(), left.stream().map(Thread::getName).toList(), "threads left by the adapter");
    }

    /**
     * An adapter started with a configuration of one provider on a broker in this JVM and the given
     * sections, with its services registered and, as the session listener does once the adapter's
     * session is connected, the session's Topics feature handed to its subscriber services. The
     * session's server answers requests with the given answers, or at once.
     */
    private final class Relay implements AutoCloseable {
        final DataTypes dataTypes = Diffusion.dataTypes();
        /**
         * Started in the constructor and stopped in close. Both the adapter's routing and notify
         * run on its inbound pool.
         */
        final ClientThreadPools pools = new ClientThreadPools();
        final Connection jms;
        final javax.jms.Session jmsSession;
        final MutablePicoContainer container = container();
        final JMSAdapterService adapter;
        final TopicRoutingImpl routing;
        final TopicsImpl topics;

        Relay(String broker, String sections, Supplier<CompletableFuture<?>> answers) throws Exception {
            jms = new ActiveMQConnectionFactory(broker).createConnection();
            // A JMS connection delivers nothing to its consumers until it is started.
            jms.start();
            // A non-transacted, auto-acknowledged session, from which the tests create their topic
            // consumers.
            jmsSession = jms.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            final String config = config(broker, sections);
            adapter = new JMSAdapterService(container, new CountDownLatch(1), config);
            // The pools are started before anything can queue notifications on them.
            pools.start();
            adapter.start();
            routing = new TopicRoutingImpl(dataTypes, pools, new InternedTopicSpecifications());
            // With null answers, every request completes at once with null.
            final Supplier<CompletableFuture<?>> server =
                answers == null ? () -> CompletableFuture.completedFuture(null) : answers;
            // Both sessions are proxies made by fake. Any request made through them returns a
            // future from server, and any other call gets a harmless default.
            topics = new TopicsImpl(fake(Session.class, server), fake(InternalSession.class, server), dataTypes,
                new TopicTypeToDataType(dataTypes), new TopicSelectorParserImpl(new SimpleCache<>()), routing);
            // The configuration's services are registered from the same file the adapter started
            // with, the way the gateway's first registration does it.
            container.getComponent(JMSServiceRegister.class).registerServices(Files.readString(Path.of(config)));
            container.getComponent(DiffusionSubscriberRegister.class).resetSubscriptions(topics);
        }

        /**
         * Must be called before the values are sent, because a non-durable topic consumer misses
         * earlier messages.
         */
        MessageConsumer consumer(String topic) throws Exception {
            return jmsSession.createConsumer(jmsSession.createTopic(topic));
        }

        /**
         * Looks up the handler of one service type by its name, such as DIFFUSION_SUBSCRIBER or
         * JMS_PROVIDER_REGISTRATION.
         */
        ServiceRequestHandler services(String type) {
            return container.getComponent(JMSServiceTypeRegister.class).get(type);
        }

        /**
         * Runs what the server sends on the session's inbound thread.
         */
        void notify(Runnable notifications) {
            pools.getInboundThreadPool().execute(routing, notifications);
        }

        IBytes string(String value) {
            // Encodes the text with the string data type into the bytes a value notification
            // carries.
            return IBytes.toIBytes(dataTypes.string().toBytes(value));
        }

        @Override
        public void close() throws Exception {
            // Even if shutting down the adapter or the pools throws, the finally block still
            // closes the test's JMS connection.
            try {
                adapter.shutdown();
                pools.stop();
            }
            finally {
                jms.close();
            }
        }
    }

    /**
     * A configuration with an unreachable server and one provider on the broker, then the given
     * sections.
     */
    private String config(String brokerUrl, String sections) throws Exception {
        // The file name counts the files already in the folder, so calls within one test write
        // adapter0.json, adapter1.json and so on. The sections go after the providers array, so
        // non-empty ones must start with a comma.
        return Files.writeString(folder.resolve("adapter" + Files.list(folder).count() + ".json"),
            "{\"id\": \"jms-adapter-1\", \"diffusion\": {\"url\": \"ws://localhost:" + freePort() + "\","
            + " \"reconnectIntervalMs\": 100000}, \"providers\": [{\"name\": \"broker\", \"jndiProperties\": {"
            + "\"java.naming.factory.initial\": \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\","
            + "\"java.naming.provider.url\": \"" + brokerUrl + "\"},"
            + " \"connectionConfig\": {\"connectionFactoryName\": \"ConnectionFactory\"}}]" + sections + "}")
            .toString();
    }

    /**
     * The port is only known to be free at the moment the socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The container as AdapterRunner.main builds it.
     */
    private static MutablePicoContainer container() {
        return new PicoBuilder().withCaching().withConstructorInjection().withLifecycle().withLocking().build();
    }

    /**
     * The session's side towards the server: every request completes with the given answers.
     */
    private static <T> T fake(Class<T> type, Supplier<CompletableFuture<?>> answers) {
        // The handler sends every call to answer, which returns a further fake for any interface
        // type. That lets chains of calls on the session succeed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answer(proxy, method, args, answers)));
    }

    /**
     * Chooses a return value from the method's return type alone. Only int, long and boolean get
     * primitive defaults, any other interface gets a fake, a String gets "fake", and everything
     * else gets null.
     */
    private static Object answer(Object proxy, Method method, Object[] args, Supplier<CompletableFuture<?>> answers) {
        final Class<?> type = method.getReturnType();
        if (method.getName().equals("equals")) {
            // equals is answered by identity with its one argument, because Proxy also routes
            // Object's methods through this handler.
            return proxy == args[0];
        }
        if (type == int.class || type == long.class || type == boolean.class) {
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : (Object) 0L;
        }
        if (type == CompletableFuture.class) {
            // Each call takes a fresh future from answers, so with a recording supplier every
            // request stays pending until the test completes it.
            return answers.get();
        }
        if (type == ProtocolVersion.class) {
            return ProtocolVersion.CURRENT_VERSION;
        }
        return type.isInterface() ? fake(type, answers) : type == String.class ? "fake" : null;
    }
}
