package com.dortaria.diffusion.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The not-found response that the file service sends on a connection it keeps alive.
 */
class InternalHTTPRequestImplTest {

    @Test
    void theNotFoundResponseGivesTheLengthOfItsBody() {
        final String response = StandardCharsets.US_ASCII.decode(
            new InternalHTTPRequestImpl(null, HTTPMethod.GET, null, "HTTP/1.1", null, null, 0).getNotFoundResponse())
            .toString();
        final String body = response.substring(response.indexOf("\r\n\r\n") + 4);
        assertTrue(response.contains("\r\nContent-Length: " + body.length() + "\r\n"), response);
    }
}
