/*
 * Checks that cancelling an element of AtomicTimeoutWheel after it has been drained does not
 * remove a later element placed in the same slot.
 */
package com.dortaria.diffusion.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.time.SettableTimeSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A cancel that comes after its element was drained, once the slot holds a later element.
 */
class AtomicTimeoutWheelTest {

    private final SettableTimeSource clock = new SettableTimeSource(0, 0);

    @Test
    void lateCancelKeepsLaterElementInSameSlot() {
        final AtomicTimeoutWheel<String> wheel = new AtomicTimeoutWheel<>(clock, 8);
        final List<String> drained = new ArrayList<>();

        final Cancellable first = wheel.add(1, "first");
        wheel.drain(5, drained::add);

        // With 8 slots, a timeout of 1 added at time 0 and one of 4 added at time 5 fall due at 1
        // and 9, and 9 mod 8 is 1, so both share one slot.
        clock.setTime(5, 5 * 1000000L);
        wheel.add(4, "second");
        first.cancel();
        wheel.drain(10, drained::add);

        assertEquals(List.of("first", "second"), drained);
    }
}
