/*
 * Relays JMS messages to Diffusion topics through listeners from the message listener factory,
 * against an in-VM ActiveMQ broker and a proxy session factory. Each session the factory opens
 * gets a number and its own closed flag; its update streams record "number:value" while open and
 * fail with a session-closed error once the flag is set. The tests cover a session replaced
 * between two messages, a text body on a number topic giving one amber status, and the JSON
 * transformation by itself.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.adapters.common.config.DiffusionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.MessageTransformationType;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublishingConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.adapters.jms.core.publisher.transformation.Transformer;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.gateway.Gateway;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageProducer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

/**
 * A JMS message relayed to a Diffusion topic by the listener the publisher service registers,
 * before and after the adapter's session is replaced by a new one, as after a server restart.
 */
class JMSMessageListenerImplTest {

    @Test
    void relaysThroughTheSessionOpenedAfterAReconnect() throws Exception {
        // Each session the factory opens records the values set through its update streams.
        final BlockingQueue<String> updates = new LinkedBlockingQueue<>();
        final List<boolean[]> closed = new CopyOnWriteArrayList<>();
        final SessionFactory factory = proxy(SessionFactory.class, (factoryProxy, method, args) -> {
            if (!method.getName().equals("open")) {
                // Methods other than open return the factory itself, so builder-style calls that
                // configure it chain back to this same proxy.
                return factoryProxy;
            }
            // Session numbers count from 1: the first open sees an empty list and gets 1, the
            // second gets 2.
            final int number = closed.size() + 1;
            final boolean[] isClosed = {false};
            closed.add(isClosed);
            return session(number, isClosed, updates);
        });
        final ObjectMapper objectMapper = new ObjectMapper();
        final DiffusionSessionProvider sessions = new DiffusionSessionProvider(new DiffusionConfig(), factory, null);
        final JMSMessageListenerFactory listeners = new JMSMessageListenerFactory(
            sessions, new DiffusionUpdateStatusRegister(), new Transformer.Factory(objectMapper));
        final PublishingConfig publishing = objectMapper.readValue("{\"diffusionTopic\": \"diff/in\","
            + " \"diffusionTopicType\": \"STRING\", \"diffusionTopicProperties\": {}, \"transformationType\": \"BASIC\"}",
            PublishingConfig.class);

        // A named vm URL starts a broker inside this JVM that keeps nothing on disk; each test
        // uses its own name and so its own broker.
        final Connection jms = new ActiveMQConnectionFactory("vm://listener?broker.persistent=false&broker.useJmx=false")
            .createConnection();
        try {
            final javax.jms.Session jmsSession = jms.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            // The consumer is created before anything is sent, since a topic delivers only to
            // subscribers present at send time.
            jmsSession.createConsumer(jmsSession.createTopic("jms.in")).setMessageListener(
                listeners.createMessageListener(publishing, "broker", TransactedMode.AUTO_ACKNOWLEDGE));
            jms.start();
            final MessageProducer producer = jmsSession.createProducer(jmsSession.createTopic("jms.in"));

            // Starting the provider opens session 1, through which the listener then sets values.
            sessions.start(null);
            producer.send(jmsSession.createTextMessage("before"));
            // Delivery is asynchronous, so the test waits up to 5 s; poll returns null on timeout
            // and the assertion then fails.
            assertEquals("1:before", updates.poll(5, TimeUnit.SECONDS));

            // The server restarts: the session closes and the session listener opens a new one.
            closed.get(0)[0] = true;
            // Once the flag is set, session 1 reports CLOSED_FAILED and its streams fail, so a
            // second start opens session 2; the value must arrive through it, not the closed one.
            sessions.start(null);
            producer.send(jmsSession.createTextMessage("after"));
            assertEquals("2:after", updates.poll(5, TimeUnit.SECONDS));
        }
        finally {
            jms.close();
        }
    }

    @Test
    void aNumberTopicReportsTextThatIsNoNumberAsAnError() throws Exception {
        final SessionFactory factory = proxy(SessionFactory.class, (factoryProxy, method, args) ->
            method.getName().equals("open") ? session(1, new boolean[] {false}, new LinkedBlockingQueue<>()) : factoryProxy);
        final ObjectMapper objectMapper = new ObjectMapper();
        final DiffusionSessionProvider sessions = new DiffusionSessionProvider(new DiffusionConfig(), factory, null);
        final DiffusionUpdateStatusRegister status = new DiffusionUpdateStatusRegister();
        final JMSMessageListenerFactory listeners =
            new JMSMessageListenerFactory(sessions, status, new Transformer.Factory(objectMapper));
        final PublishingConfig publishing = objectMapper.readValue("{\"diffusionTopic\": \"diff/price\","
            + " \"diffusionTopicType\": \"DOUBLE\", \"diffusionTopicProperties\": {}, \"transformationType\": \"BASIC\"}",
            PublishingConfig.class);

        final Connection jms = new ActiveMQConnectionFactory("vm://number?broker.persistent=false&broker.useJmx=false")
            .createConnection();
        try {
            final javax.jms.Session jmsSession = jms.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            jmsSession.createConsumer(jmsSession.createTopic("jms.price")).setMessageListener(
                listeners.createMessageListener(publishing, "broker", TransactedMode.AUTO_ACKNOWLEDGE));
            jms.start();
            sessions.start(null);
            // The body is text that is no number, sent to a DOUBLE topic.
            jmsSession.createProducer(jmsSession.createTopic("jms.price")).send(jmsSession.createTextMessage("n/a"));

            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            // Polls every 50 ms for up to 5 s, as delivery and the status report happen on another
            // thread.
            while (status.getStatuses().isEmpty() && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(List.of(Gateway.StatusItem.Level.AMBER),
                status.getStatuses().stream().map(Gateway.StatusItem::getLevel).toList());
        }
        finally {
            jms.close();
        }
    }

    @Test
    void theJsonTransformationKeepsAsTextABodyThatOnlyBeginsWithJson() throws Exception {
        final ObjectMapper objectMapper = new ObjectMapper();
        final Transformer json = new Transformer.Factory(objectMapper).build(MessageTransformationType.JSON);
        final List<String> texts = new ArrayList<>();
        // The first body begins with a JSON number but goes on with words; the second is a whole
        // JSON object.
        for (String body : List.of("42 is the answer", "{\"a\": 1}")) {
            final ActiveMQTextMessage message = new ActiveMQTextMessage();
            message.setText(body);
            // The result is parsed as JSON and its "text" field rendered compactly, so the object
            // comes back without the space after the colon.
            texts.add(objectMapper.readTree(json.transformToDiffusion(message)).get("text").toString());
        }
        // A body that is only partly JSON is kept as a JSON string, while a whole JSON body is
        // kept as the parsed value.
        assertEquals(List.of("\"42 is the answer\"", "{\"a\":1}"), texts);
    }

    /**
     * A session whose update streams set values until it is closed.
     */
    private static Session session(int number, boolean[] isClosed, BlockingQueue<String> updates) {
        // Every stream method, whatever its name, is treated as a set: the first argument is
        // recorded with the session number, e.g. "1:before" for session 1.
        final Object stream = proxy(UpdateStream.class, (proxy, method, args) -> {
            // The flag is read on each call, so closing a session after its streams are handed out
            // still makes them fail.
            if (isClosed[0]) {
                return CompletableFuture.failedFuture(new SessionClosedException());
            }
            updates.add(number + ":" + args[0]);
            return CompletableFuture.completedFuture(null);
        });
        // Every TopicUpdate method returns the same stream, so all of a session's streams share
        // one closed flag.
        final Object topicUpdate = proxy(TopicUpdate.class,
            (proxy, method, args) -> stream);
        return proxy(Session.class, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getState":
                return isClosed[0] ? Session.State.CLOSED_FAILED : Session.State.CONNECTED_ACTIVE;
            case "feature":
                return topicUpdate;
            default:
                return null;
            }
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
