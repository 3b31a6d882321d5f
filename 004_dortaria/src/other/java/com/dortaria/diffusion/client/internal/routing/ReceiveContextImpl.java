package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.types.ReceiveContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ReceiveContext}.
 *
 */
@Immutable
public final class ReceiveContextImpl implements ReceiveContext {

    private final List<String> theHeaders;
    private final Map<String,String> theSessionProperties;

    /**
     * Constructor. Accepts a modifiable list of headers and stores them
     * privately as an unmodifiable list.
     *
     * @param headers List of headers
     */
    public ReceiveContextImpl(List<String> headers) {
        super();
        // unmodifiableList wraps the caller's list without copying, so later changes to that list
        // still show through; a null list fails here.
        theHeaders = Collections.unmodifiableList(headers);
        theSessionProperties = Collections.emptyMap();
    }

    /**
     * Constructor with session properties.
     *
     * @param headers List of headers
     * @param sessionProperties Session properties
     */
    public ReceiveContextImpl(
            List<String> headers,
            Map<String,String> sessionProperties) {
        super();
        theHeaders = Collections.unmodifiableList(headers);
        // Session properties are stored as given, not wrapped. They must be non-null, because
        // toString calls isEmpty on them.
        theSessionProperties = sessionProperties;
    }

    @Override
    public List<String> getHeaderList() {
        return theHeaders;
    }

    @Override
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Receive Context : Headers=");
        sb.append(theHeaders);
        // Empty properties are left out, e.g. "Receive Context : Headers=[a, b]".
        if (!theSessionProperties.isEmpty()) {
            sb.append(", Properties=").append(theSessionProperties);
        }
        return sb.toString();
    }

}
