/*
 * Carries the headers of a received message so they can be handed to message handlers and
 * listeners as a ReceiveContext; toString prints those headers and expects them to be non-null.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Headers;
import com.dortaria.diffusion.client.types.ReceiveContext;

import net.jcip.annotations.Immutable;

/**
 * Context for a message received.
 *
 */
@Immutable
public final class ReceiveContextImpl implements ReceiveContext {

    private final Headers theHeaders;

    /**
     * Constructor.
     *
     * @param headers of the received message
     */
    public ReceiveContextImpl(final Headers headers) {
        theHeaders = headers;
    }

    @Override
    public Headers getHeaders() {
        return theHeaders;
    }

    @Override
    public String toString() {
        return "Receive Context : Headers=" + theHeaders.toString();
    }
}
