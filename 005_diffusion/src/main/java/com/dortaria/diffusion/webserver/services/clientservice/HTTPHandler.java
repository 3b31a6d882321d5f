package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The interface used to process a HTTP request as part of a handler chain.
 *
 */
public interface HTTPHandler {
    /**
     * Asks the handler to process the request (or buffered request data ready for processing).
     *
     * @param connectionHandler The <code>HTTPConnectionHandler</code> with state to use when processing the request.
     * @param request The <code>InternalHTTPRequest</code> with information about HTTP request to be processed.
     * @param buffer A <code>ByteBuffer</code> containing buffered data.
     * @return A <code>ReadControl</code> indicating whether the request was handled or <code>null</code> otherwise.
     * @throws IOException When a read error occurs.
     */
    ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request,
            ByteBuffer buffer) throws IOException;
}
