/*
 * Tests DigestAuthentication against a virtual host's realms: which realm challenges a URI, and
 * how many nonces a realm keeps. Nonces are read from the challenge headers, and responses are
 * computed by hand as HTTP digest with qop auth for the realm's single user.
 */
package com.dortaria.diffusion.security;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.VirtualHostConfigImpl;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DigestAuthenticationTest {

    /**
     * Passed to each DigestAuthentication and shut down after each test.
     */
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

        // /a/b/c lies under both /a and /a/b; the longer path decides the realm.
        final String header = new DigestAuthentication(host, background).getUnauthorisedHeaders("/a/b/c");

        assertTrue(header.startsWith("Digest realm=\"inner\""), header);
    }

    @Test
    void aRealmKeepsOnlyItsLimitOfNoncesDroppingTheLeastRecentlyUsed() throws Exception {
        final VirtualHostConfigImpl host = new VirtualHostConfigImpl("host", "localhost", "html", "index.html");
        host.addRealm("r", "/a").addUser("u", "p");
        final DigestAuthentication authentication = new DigestAuthentication(host, background);

        // Two challenges give two nonces; only the first is then used.
        final String used = nonce(authentication.getUnauthorisedHeaders("/a/x"));
        final String unused = nonce(authentication.getUnauthorisedHeaders("/a/x"));
        assertTrue(authentication.isAccessAllow(digest(used, "00000001")));
        // With a limit of N the realm has now issued N + 1 nonces; used was used after unused was
        // issued, so unused is the least recently used and is the one dropped.
        for (int i = 1; i < DigestRealm.MAX_NONCES; i++) {
            authentication.getUnauthorisedHeaders("/a/x");
        }

        // A new nonce count, 2, on the kept nonce still passes.
        assertTrue(authentication.isAccessAllow(digest(used, "00000002")));
        assertFalse(authentication.isAccessAllow(digest(unused, "00000001")));
    }

    private static String nonce(String header) {
        // Reads from just after nonce=" to the last character, so the nonce must be the header's
        // final parameter, with its closing quote ending the header.
        return header.substring(header.indexOf("nonce=\"") + 7, header.length() - 1);
    }

    private static HTTPDigestParameters digest(String nonce, String nc) throws Exception {
        // The response is MD5(MD5(u:r:p):nonce:nc:c:auth:MD5(GET:/a/x)), with user u, realm r,
        // password p, cnonce c, qop auth, method GET and URI /a/x.
        final String response = md5(md5("u:r:p") + ':' + nonce + ':' + nc + ":c:auth:" + md5("GET:/a/x"));
        final String header = "Digest username=\"u\", realm=\"r\", nonce=\"" + nonce + "\", uri=\"/a/x\", qop=auth, nc="
            + nc + ", cnonce=\"c\", response=\"" + response + '"';
        final InternalURI uri = InternalURI.parseURI("/a/x", 0, 4);
        return new HTTPDigestParameters(
            stub(InternalHTTPRequest.class, Map.of("getMethod", HTTPMethod.GET, "getURI", uri, "getHeader", header)));
    }

    private static String md5(String value) throws Exception {
        // BigInteger with sign 1 reads the digest as positive, and %032x pads it to 32 hex digits,
        // keeping any leading zeros of the digest.
        return String.format("%032x", new BigInteger(1,
            MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))));
    }
}
