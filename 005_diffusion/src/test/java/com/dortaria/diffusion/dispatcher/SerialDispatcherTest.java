package com.dortaria.diffusion.dispatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * A caller blocked on a full dispatcher.
 */
class SerialDispatcherTest {

    @Test
    void closeReleasesACallerWaitingForRoom() throws Exception {
        // The executor never runs the task, so the queue stays full.
        final SerialDispatcher dispatcher = new SerialDispatcher(task -> { }, 1);
        dispatcher.put(() -> { });
        final Thread caller = new Thread(() -> dispatcher.put(() -> { }));
        caller.setDaemon(true);
        caller.start();
        while (caller.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        dispatcher.close();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }
}
