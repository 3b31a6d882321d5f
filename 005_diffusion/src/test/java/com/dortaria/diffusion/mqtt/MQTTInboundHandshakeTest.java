package com.dortaria.diffusion.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * The CONNACK that accepts an MQTT 5 connection.
 */
class MQTTInboundHandshakeTest {

    @Test
    void aSystemPingPeriodUnderOneAndAHalfSecondsGivesAServerKeepAliveOfOneSecond() throws Exception {
        final ByteBuffer connack = new MQTTInboundHandshake(null, 1000, "client", 0, false).complete(
            ConnectionResponse.createConnectionResponse(ProtocolVersion.CURRENT_VERSION, null, null, 1000, 262144),
            null,
            1000);

        // CONNACK, remaining length, flags, reason, property length, then the fixed properties:
        // session expiry interval (5 bytes), maximum QoS, retain, subscription identifiers and
        // shared subscriptions available (2 bytes each), server keep alive
        assertEquals(Property.SERVER_KEEP_ALIVE.toByte(), connack.get(18));
        assertEquals(1, connack.getShort(19), "server keep alive (0: keep alive off)");
    }
}
