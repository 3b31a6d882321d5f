/*
 * Checks that a whois lookup against a server that accepts the connection but never replies ends
 * in APIException once the connection timeout passes. The test replaces the shared
 * DiffusionProperties instance and connection timeout, restoring both in finally so later tests
 * keep the original settings.
 */
package com.dortaria.diffusion.api.whois;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.properties.DiffusionProperties;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The default provider against a whois server that accepts the connection and never answers.
 */
class WhoIsDefaultProviderTest {

    @Test
    void serverThatNeverAnswersFailsTheLookupAfterTheConnectionTimeout() throws Exception {
        final DiffusionProperties previous = DiffusionProperties.instance();
        final long timeout = SystemProperties.getConnectionTimeout();
        // Port 0 picks a free port; the connection is queued by the listener but nothing ever
        // answers on it.
        try (ServerSocket listener = new ServerSocket(0)) {
            final DiffusionProperties properties = new DiffusionProperties(false) { };
            properties.setProperty(DiffusionProperties.WHOIS_HOST, "localhost");
            properties.setProperty(DiffusionProperties.WHOIS_PORT, Integer.toString(listener.getLocalPort()));
            DiffusionProperties.setInstance(properties);
            // At 200 ms the lookup should fail long before the five-second guard below stops the
            // test.
            SystemProperties.setConnectionTimeout(200);
            final WhoIsDefaultProvider provider = new WhoIsDefaultProvider();

            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(APIException.class,
                () -> provider.whoIs("192.0.2.1", stub(WhoIsDetails.class, Map.of()))));
        } finally {
            DiffusionProperties.setInstance(previous);
            SystemProperties.setConnectionTimeout((int) timeout);
        }
    }
}
