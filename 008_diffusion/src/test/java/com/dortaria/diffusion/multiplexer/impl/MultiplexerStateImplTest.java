package com.dortaria.diffusion.multiplexer.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The state of a multiplexer trims the recovery buffers of its clients when their timers fall due.
 */
class MultiplexerStateImplTest {

    @Test
    void aTrimDueForAClosedSessionPassesOverAClientWithoutABufferThatTookItsIdentity() {
        final MultiplexerStateImpl state = MultiplexerStateImpl.createClientMultiplexerState(
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000));
        // A session with a recovery buffer asks for a trim, then closes
        final AtomicInteger identity = new AtomicInteger(-1);
        final MultiplexerClientState buffered = stub(MultiplexerClientState.class,
            Map.of("getIdentity", (Stubs.Answer) args -> identity.get()));
        identity.set(state.register(buffered));
        state.trimRecoveryBufferAfter(0, buffered);
        state.unregister(identity.get());
        // A client that keeps no recovery buffer takes the identity
        final BaseMultiplexerClient<Multiplexer> plain = new BaseMultiplexerClient<Multiplexer>(null) {
            @Override
            public boolean process(MultiplexerState s, long now) {
                return false;
            }
        };
        plain.register(state);
        assertEquals(identity.get(), plain.getIdentity());

        assertEquals(Long.MAX_VALUE, state.queueDelayedClientsForProcessing(System.currentTimeMillis()));
    }
}
