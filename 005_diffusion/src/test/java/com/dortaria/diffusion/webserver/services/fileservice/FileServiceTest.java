/*
 * Serves requests through a FileService whose virtual host maps every host name to a docs
 * directory under a temporary home. serve parses a raw request and collects whatever the service
 * writes to a stub channel, so each test inspects the exact response bytes. The tests cover gzip
 * above a compression threshold, and a static host whose cached file changes size between
 * requests. They also cover digest authentication in a realm: withDigest first fetches the
 * challenge, then answers it with the digest a client computes. A real background executor is shut
 * down after each test.
 */
package com.dortaria.diffusion.webserver.services.fileservice;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.internal.config.FileServiceConfigImpl;
import com.dortaria.diffusion.api.internal.config.MimesConfigImpl;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.HTTPRequestParser;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files of a virtual host served by the file service.
 */
class FileServiceTest {

    @TempDir
    Path home;

    /**
     * Shared by the helpers, so a virtual host a test adds is the one fileService is built with.
     */
    private final FileServiceConfigImpl config = new FileServiceConfigImpl("files");
    /**
     * A real single-thread scheduler given to the service; stopBackground shuts it down so its
     * thread does not outlive a test.
     */
    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();

    FileServiceTest() throws Exception {
    }

    @AfterEach
    void stopBackground() {
        background.shutdownNow();
    }

    @Test
    void aFileAboveTheCompressionThresholdIsServedGzippedToAClientThatAcceptsGzip() throws Exception {
        // 300 bytes, ten letters repeated 30 times, which is above the threshold of 100 set on the
        // next line.
        final byte[] content = "abcdefghij".repeat(30).getBytes(StandardCharsets.US_ASCII);
        addVirtualHost().setCompressionThreshold(100);
        Files.write(home.resolve("docs/big.txt"), content);

        final byte[] response = serve(fileService(), "GET /big.txt HTTP/1.1\r\nHost: localhost\r\nAccept-Encoding: gzip\r\n");

        final String head = new String(response, StandardCharsets.US_ASCII);
        final int bodyStart = head.indexOf("\r\n\r\n") + 4;
        // Only the header part is searched, and the check expects no space after the colon.
        assertTrue(head.substring(0, bodyStart).contains("Content-Encoding:gzip"), head);
        // The body starts just after the blank line, and decompressing it must give back the same
        // 300 bytes.
        try (GZIPInputStream body = new GZIPInputStream(
            new ByteArrayInputStream(response, bodyStart, response.length - bodyStart))) {
            assertArrayEquals(content, body.readAllBytes());
        }
    }

    @Test
    void aStaticHostServesAMappedFileAgainAfterTheFileGrew() throws Exception {
        // The cache limit of 10 bytes is below both sizes used here: 13 bytes first, then 23.
        final Path file = addStaticHostPage();
        Files.write(file, "first version".getBytes(StandardCharsets.US_ASCII));
        final FileService service = fileService();
        final String first = new String(serve(service, "GET /page.txt HTTP/1.1\r\nHost: localhost\r\n"), StandardCharsets.US_ASCII);

        Files.write(file, "first version, and more".getBytes(StandardCharsets.US_ASCII));
        final String again = new String(serve(service, "GET /page.txt HTTP/1.1\r\nHost: localhost\r\n"), StandardCharsets.US_ASCII);

        // The first answer must end with the file's 13 bytes.
        assertTrue(first.startsWith("HTTP/1.1 200 OK") && first.endsWith("first version"), first);
        // The second answer must match the first byte for byte, so the file grown to 23 bytes is
        // still served as first read.
        assertEquals(first, again);
    }

    @Test
    void aStaticHostServesAMappedFileWholeAfterTheFileShrank() throws Exception {
        final Path file = addStaticHostPage();
        // 20000 bytes first, then the 5 bytes of "short".
        Files.write(file, "x".repeat(20000).getBytes(StandardCharsets.US_ASCII));
        final FileService service = fileService();
        serve(service, "GET /page.txt HTTP/1.1\r\nHost: localhost\r\n");

        Files.write(file, "short".getBytes(StandardCharsets.US_ASCII));
        final String again = new String(serve(service, "GET /page.txt HTTP/1.1\r\nHost: localhost\r\n"), StandardCharsets.US_ASCII);

        final Matcher length = Pattern.compile("Content-Length: (\\d+)\r\n").matcher(again);
        assertTrue(again.startsWith("HTTP/1.1 200 OK") && length.find(), again);
        // The body after the blank line must be as long as the declared Content-Length. For
        // example, a declared 5 requires exactly 5 bytes, so the answer after the shrink neither
        // pads nor cuts the body.
        assertEquals(Integer.parseInt(length.group(1)), again.length() - again.indexOf("\r\n\r\n") - 4);
    }

    @Test
    void aRealmAcceptsADigestWhoseNonceCountHasAHexadecimalDigit() throws Exception {
        // The tenth request a client sends with the nonce
        final String response = withDigest("/secret/s.txt", "0000000a");

        assertTrue(response.startsWith("HTTP/1.1 200 OK") && response.endsWith("top secret"), response);
    }

    @Test
    void aRealmAcceptsADigestOfARequestWithAQuery() throws Exception {
        // Both the digest's uri field and the hashed target include the query "?v=2".
        final String response = withDigest("/secret/s.txt?v=2", "00000001");

        assertTrue(response.startsWith("HTTP/1.1 200 OK") && response.endsWith("top secret"), response);
    }

    /**
     * @return the answer to a GET of the target under a realm, with the digest a client makes of the
     * realm's challenge and the given nonce count
     */
    private String withDigest(String target, String nc) throws Exception {
        // Realm "sec" covers "/secret" and has one user, bob, with password pw1.
        addVirtualHost().addRealm("sec", "/secret").addUser("bob", "pw1");
        Files.createDirectory(home.resolve("docs/secret"));
        Files.write(home.resolve("docs/secret/s.txt"), "top secret".getBytes(StandardCharsets.US_ASCII));
        final FileService service = fileService();

        // The first request carries no credentials, so its answer must hold a challenge; only the
        // nonce is taken from it.
        final Matcher challenge = Pattern.compile("nonce=\"([^\"]+)\"").matcher(new String(
            serve(service, "GET " + target + " HTTP/1.1\r\nHost: localhost\r\n"), StandardCharsets.US_ASCII));
        assertTrue(challenge.find());
        final String nonce = challenge.group(1);
        // Computed as a client does for qop auth: MD5 of user:realm:password, then nonce, nc,
        // cnonce c1 and qop, then MD5 of method:uri, all joined by colons and hashed again.
        final String digest = md5(md5("bob:sec:pw1") + ":" + nonce + ":" + nc + ":c1:auth:" + md5("GET:" + target));
        return new String(serve(service, "GET " + target + " HTTP/1.1\r\nHost: localhost\r\n"
            + "Authorization: Digest username=\"bob\", realm=\"sec\", nonce=\"" + nonce + "\", uri=\"" + target + "\", "
            + "cnonce=\"c1\", nc=" + nc + ", qop=auth, response=\"" + digest + "\"\r\n"), StandardCharsets.US_ASCII);
    }

    private VirtualHostConfig addVirtualHost() throws Exception {
        Files.createDirectory(home.resolve("docs"));
        // The pattern ".*" matches any host, so the Host header localhost selects this host.
        return config.addVirtualHost("main", ".*", "docs", "index.html");
    }

    /**
     * @return the path of a page of a static virtual host whose cache has a file size limit of 10
     */
    private Path addStaticHostPage() throws Exception {
        final VirtualHostConfig host = addVirtualHost();
        host.setStatic(true);
        // A limit of 10 bytes, below the size of every file the static-host tests write.
        host.getCache().setFileSizeLimit(10);
        return home.resolve("docs/page.txt");
    }

    private FileService fileService() {
        // The BootstrapConfig stub answers only getDiffusionHome, with the temporary home the docs
        // directory lives under.
        return new FileService(
            stub(WebServerManager.class, Map.of()),
            "default",
            config,
            new MimesConfigImpl(),
            null,
            1000000,
            stub(BootstrapConfig.class, Map.of("getDiffusionHome", home)),
            background);
    }

    /**
     * @return what the service writes in answer to a request of the given request line and headers
     */
    private static byte[] serve(FileService service, String request) throws Exception {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final WritableNetworkChannel channel = stub(WritableNetworkChannel.class, Map.of(
            "write", (Answer) args -> {
                final ByteBuffer buffer = (ByteBuffer) args[0];
                final int length = buffer.remaining();
                while (buffer.hasRemaining()) {
                    written.write(buffer.get());
                }
                return length;
            }));
        // The extra CRLF ends the header block, since each request string ends with its last
        // header's own CRLF.
        final ByteBuffer buffer = ByteBuffer.wrap((request + "\r\n").getBytes(StandardCharsets.US_ASCII));
        service.processRequest(
            stub(HTTPConnectionHandler.class, Map.of()),
            HTTPRequestParser.parseHTTPRequest(
                channel, uri -> Integer.MAX_VALUE, HTTPHeaders.parseBuffer(buffer), buffer, 0),
            buffer);
        return written.toByteArray();
    }

    private static String md5(String value) throws Exception {
        // Signum 1 keeps the number positive, and %032x pads with leading zeros to 32 hex digits,
        // so a hash that starts with a zero byte keeps its full length.
        return String.format("%032x", new BigInteger(1,
            MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))));
    }
}
