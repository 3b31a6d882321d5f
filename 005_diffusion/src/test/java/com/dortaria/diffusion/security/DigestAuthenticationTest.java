package com.dortaria.diffusion.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.VirtualHostConfigImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DigestAuthenticationTest {

    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();

    @AfterEach
    void stop() {
        background.shutdownNow();
    }

    @Test
    void theRealmOfTheLongerPathAnswersForItsUris() throws Exception {
        final VirtualHostConfigImpl host = new VirtualHostConfigImpl("host", "localhost", "html", "index.html");
        host.addRealm("outer", "/a");
        host.addRealm("inner", "/a/b");

        final String header = new DigestAuthentication(host, background).getUnauthorisedHeaders("/a/b/c");

        assertTrue(header.startsWith("Digest realm=\"inner\""), header);
    }
}
