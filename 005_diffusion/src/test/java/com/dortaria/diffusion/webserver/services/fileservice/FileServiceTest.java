package com.dortaria.diffusion.webserver.services.fileservice;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S10: files of a virtual host served by the file service.
 */
class FileServiceTest {

    @TempDir
    Path home;

    @Test
    void aFileAboveTheCompressionThresholdIsServedGzippedToAClientThatAcceptsGzip() throws Exception {
        final byte[] content = "abcdefghij".repeat(30).getBytes(StandardCharsets.US_ASCII);
        Files.createDirectory(home.resolve("docs"));
        Files.write(home.resolve("docs/big.txt"), content);
        final FileServiceConfigImpl config = new FileServiceConfigImpl("files");
        config.addVirtualHost("main", ".*", "docs", "index.html").setCompressionThreshold(100);
        final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();
        try {
            final FileService service = new FileService(
                stub(WebServerManager.class, Map.of()),
                "default",
                config,
                new MimesConfigImpl(),
                null,
                1000000,
                stub(BootstrapConfig.class, Map.of("getDiffusionHome", home)),
                background);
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
            final ByteBuffer buffer = ByteBuffer.wrap(
                "GET /big.txt HTTP/1.1\r\nHost: localhost\r\nAccept-Encoding: gzip\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            service.processRequest(
                stub(HTTPConnectionHandler.class, Map.of()),
                HTTPRequestParser.parseHTTPRequest(
                    channel, uri -> Integer.MAX_VALUE, HTTPHeaders.parseBuffer(buffer), buffer, 0),
                buffer);

            final byte[] response = written.toByteArray();
            final String head = new String(response, StandardCharsets.US_ASCII);
            final int bodyStart = head.indexOf("\r\n\r\n") + 4;
            assertTrue(head.substring(0, bodyStart).contains("Content-Encoding:gzip"), head);
            try (GZIPInputStream body = new GZIPInputStream(
                new ByteArrayInputStream(response, bodyStart, response.length - bodyStart))) {
                assertArrayEquals(content, body.readAllBytes());
            }
        }
        finally {
            background.shutdownNow();
        }
    }
}
