package com.dortaria.diffusion.adapters.jms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.adapters.common.gateway.ServiceRequestStreamImpl;
import com.dortaria.diffusion.gateway.Gateway;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * The adapter started as its runner starts it (H1), with no server to reach: it still answers
 * the gateway's requests for its configuration, status and operations (H2), and its operations
 * pause it and shut it down (H6).
 */
class JMSAdapterServiceTest {

    @TempDir
    Path folder;

    @Test
    void startsAnswersTheGatewayAndShutsDownThroughItsOperations() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path config = Files.writeString(folder.resolve("adapter.json"),
            "{\"id\": \"jms-adapter-1\", \"diffusion\": {\"url\": \"ws://localhost:" + port + "\","
            + " \"reconnectIntervalMs\": 100000}}");
        // The container as AdapterRunner.main builds it.
        final MutablePicoContainer container = new PicoBuilder()
            .withCaching().withConstructorInjection().withLifecycle().withLocking().build();
        final CountDownLatch runnerLatch = new CountDownLatch(1);
        final JMSAdapterService adapter = new JMSAdapterService(container, runnerLatch, config.toString());

        adapter.start();
        assertEquals(1, runnerLatch.getCount(), "a valid configuration keeps the adapter running");
        final ServiceRequestStreamImpl requests = container.getComponent(ServiceRequestStreamImpl.class);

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
        assertEquals(List.of("PAUSE", "RESUME", "SHUTDOWN"), operations.stream().sorted().toList());

        final List<Gateway.StatusItem> statuses = new ArrayList<>();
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
        requests.invokeOperation("PAUSE", null, invocation);
        requests.getStatus(new Gateway.StatusResponder() {
            @Override
            public void respond(List<Gateway.StatusItem> items) {
                statuses.addAll(items);
            }

            @Override
            public void fail(String reason) {
                outcomes.add("status failed: " + reason);
            }
        });
        assertFalse(statuses.isEmpty(), "the paused adapter reports its status");
        requests.invokeOperation("RESTART", null, invocation);
        requests.invokeOperation("SHUTDOWN", null, invocation);

        assertEquals("ok", outcomes.get(0));
        assertTrue(outcomes.get(1).startsWith("failed: Operation for 'RESTART'"), outcomes.get(1));
        assertEquals("ok", outcomes.get(2));
        assertTrue(runnerLatch.await(5, TimeUnit.SECONDS), "shutting down releases the runner");
    }
}
