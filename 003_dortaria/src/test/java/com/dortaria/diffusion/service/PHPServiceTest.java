/*
 * Drives PHPService.handleHTTPRequest with stub request and service-details objects and checks the
 * response and the close. One test serves a page whose PHP does not parse and expects a single 500
 * response; the other asks for a missing page on a request whose writes throw and expects the
 * request closed anyway. Each test gets a PHPService whose document root is the temporary
 * directory.
 */
package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Responses of the PHP service to a page that does not parse and to a failed 404 write.
 */
class PHPServiceTest {

    /**
     * Fresh for each test and used as the service's document root through Details.
     */
    @TempDir
    Path root;

    @Test
    void pageThatDoesNotParseGetsServerError() throws Exception {
        // The statement "echo ( ;" is not valid PHP, so the page cannot be parsed.
        Files.write(root.resolve("broken.php"), "<?php echo ( ; ?>".getBytes(StandardCharsets.UTF_8));
        final Request request = new Request("/broken.php", false);

        service().handleHTTPRequest(request);

        // Exactly one response is expected, so a service that writes an error after a partial page
        // would fail here.
        assertEquals(1, request.responses.size());
        assertTrue(request.responses.get(0).startsWith("HTTP/1.1 500"), request.responses.get(0));
        assertTrue(request.closed);
    }

    @Test
    void failedNotFoundWriteStillClosesRequest() throws Exception {
        // No file named missing.php is written, and every write on this request throws.
        final Request request = new Request("/missing.php", true);

        service().handleHTTPRequest(request);

        // The request must be closed even though writing the not-found response threw
        // APIException.
        assertTrue(request.closed);
    }

    private PHPService service() {
        final PHPService service = new PHPService();
        service.setServiceDetails(new Details(root.toString()));
        return service;
    }

    /**
     * Only "document-root" has a value; any other property name returns null.
     */
    private static final class Details implements HTTPServiceDetails {
        private final String theDocumentRoot;

        Details(String documentRoot) {
            theDocumentRoot = documentRoot;
        }

        public String getName() { return "php"; }
        public String getWebServerName() { return "default"; }
        public Properties getProperties() { return new Properties(); }
        public String getProperty(String name) { return "document-root".equals(name) ? theDocumentRoot : null; }
        public boolean isDebug() { return false; }
    }

    /**
     * Records each response body as UTF-8 text and whether close was called, or throws on every
     * write when told to.
     */
    private static final class Request implements HTTPRequest {
        private final String theURL;
        private final boolean thisFailsWrites;
        private final List<String> responses = new ArrayList<>();
        private boolean closed;

        Request(String url, boolean failsWrites) {
            theURL = url;
            thisFailsWrites = failsWrites;
        }

        public String getMethodName() { return "GET"; }
        public String getURL() { return theURL; }
        public String getPath() { return theURL; }
        public String getHeader(String name) { return null; }
        public Map<String, String> getHeaders() { return Collections.emptyMap(); }
        public String getRemoteAddress() { return "127.0.0.1"; }
        public String getParameter(String name) { return null; }
        public byte[] getContent() { return null; }
        public long getTimestamp() { return 0; }
        public void close() { closed = true; }

        /**
         * Decoding consumes the buffer's remaining bytes, so each call records what was written in
         * that call.
         */
        public void writeResponse(ByteBuffer buffer) throws APIException {
            if (thisFailsWrites) {
                throw new APIException("connection lost");
            }
            responses.add(StandardCharsets.UTF_8.decode(buffer).toString());
        }
    }
}
