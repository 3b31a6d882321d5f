/*
 * Checks that when the function given to evaluateAsync on a started multiplexer throws, the
 * returned future completes exceptionally instead of hanging; stop sits in a finally block, so the
 * multiplexer is stopped even when the assertion fails.
 */
package com.dortaria.diffusion.multiplexer.server;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Evaluating a function on a running multiplexer.
 */
class ServerMultiplexerImplTest {

    @Test
    void aFunctionThatThrowsFailsTheFuture() {
        final ServerMultiplexerImpl multiplexer = ServerMultiplexerImpl.create("Client Multiplexer", 16,
            stub(ServerThreadPools.class, Map.of()), new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000),
            Map.of(), null, new OneWayServiceLocatorImpl(null), null, stub(SessionMetrics.class, Map.of()), null, null,
            stub(MultiplexerDiagnostics.class, Map.of()));
        multiplexer.start();
        try {
            // Future.get wraps the function's IllegalStateException in an ExecutionException. The
            // 10-second bound turns a future that never completes into a TimeoutException, which
            // also fails the test.
            assertThrows(ExecutionException.class, () -> multiplexer.evaluateAsync(state -> {
                throw new IllegalStateException("no value");
            }).get(10, TimeUnit.SECONDS));
        }
        finally {
            multiplexer.stop();
        }
    }
}
