/*
 * Checks that the message comparator stays antisymmetric when two messages have equal timestamps:
 * swapping the arguments must flip the sign of the result, or both results must be zero.
 */
package com.dortaria.diffusion.api.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.message.ServerPingMessageImpl;

import org.junit.jupiter.api.Test;

/**
 * Messages ordered by timestamp.
 */
class MessageComparatorTest {

    @Test
    void equalTimestampsOrderOneWay() throws Exception {
        final ServerPingMessageImpl first = new ServerPingMessageImpl(1L, 0);
        final ServerPingMessageImpl second = new ServerPingMessageImpl(1L, 0);
        // Equal timestamps make this the tie case under test.
        first.setTimestamp(5L);
        second.setTimestamp(5L);
        final MessageComparator comparator = new MessageComparator();

        assertEquals(-Integer.signum(comparator.compare(first, second)),
            Integer.signum(comparator.compare(second, first)));
    }
}
