package com.dortaria.diffusion.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The classic connection message, as a client that gives credentials sends it.
 */
public class NIOConnectionDetailsTest {

    @Test
    public void theDataAfterTheCredentialsKeepsItsFirstField() throws Exception {
        final NIOConnectionChannel channel = new NIOConnectionChannel(null, 2048);
        final ByteBuffer buffer = channel.getInputBuffer();
        buffer.clear();
        // protocol byte, version, connection type, capabilities
        buffer.put(new byte[] {35, 4, 20, 0});
        // user 0x02 password 0x01, then the data fields (initial topics, client id), then 0x00
        buffer.put("admin\u0002password\u0001Fx/Prices\u0002c1\u0000".getBytes(StandardCharsets.UTF_8));
        buffer.flip();

        final NIOConnectionDetails details = new NIOConnectionDetails(channel);
        details.acceptConnection();

        assertEquals("admin", details.getCredentials().getUsername());
        assertEquals("Fx/Prices", details.getDataItem(0));
        assertEquals("c1", details.getDataItem(1));
    }
}
