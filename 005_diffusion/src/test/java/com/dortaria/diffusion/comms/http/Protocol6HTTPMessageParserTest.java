package com.dortaria.diffusion.comms.http;

import static com.dortaria.diffusion.Stubs.stub;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A request body whose message length runs past its end is refused as a bad request.
 */
class Protocol6HTTPMessageParserTest {

    @Test
    void aMessageLongerThanTheBodyIsAParseFailure() {
        // Length 100, message type 1, and no message bytes
        final InternalHTTPRequest request =
            stub(InternalHTTPRequest.class, Map.of("getBody", new byte[] {0, 0, 0, 100, 1}));

        assertThrows(ParseHTTPException.class,
            () -> new Protocol6HTTPMessageParser(null).parseMessages(request, null, message -> { }));
    }
}
