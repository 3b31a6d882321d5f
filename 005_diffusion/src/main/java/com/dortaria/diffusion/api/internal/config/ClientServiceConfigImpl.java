/*
 * Holds the settings for one named client service, each with a default, and checks each value as
 * it is set. The name is trimmed and fixed at construction. Every setter except setDebug first
 * calls failIfLocked, so once the base class is locked they throw ConfigException and leave the
 * stored value unchanged.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implementation of {@link ClientServiceConfig}.
 *
 */
public final class ClientServiceConfigImpl extends ConfigImpl implements ClientServiceConfig
{
    private final String theName;

    /**
     * The setter range-checks a new value before passing it to LimitTimeouts, so zero or negative
     * timeouts are rejected rather than limited.
     */
    private long theMessageSequenceTimeout = 4000;

    /**
     * The default ".*" is itself a regular expression, as setWebsocketOrigin requires of any
     * replacement.
     */
    private String theWebSocketOrigin = ".*";

    private String theCORSOrigin = null;

    private int theMaxInboundRequestSize = 0;

    private boolean isCookieDisabled = false;

    private boolean thisIsDebug = false;

    /**
     * Constructor.
     * 
     * @param name of the client service
     * @throws ConfigException
     *             If the name is null or empty.
     */
    public ClientServiceConfigImpl(String name) throws ConfigException
    {
        // A name of "  svc " is stored as "svc". A null or all-whitespace name makes construction
        // fail.
        theName = checkAndTrim("Client Service name", name);
    }

    @Override
    public String getName()
    {
        return theName;
    }

    @Override
    public void setMessageSequenceTimeout(long timeout) throws ConfigException
    {
        failIfLocked();
        // Limit the maximum message sequence timeout.
        theMessageSequenceTimeout = LimitTimeouts.limitTimeout("message sequence timeout", checkRange("message sequence timeout", timeout, 1, Long.MAX_VALUE));

    }

    @Override
    public long getMessageSequenceTimeout()
    {
        return theMessageSequenceTimeout;
    }

    @Override
    public void setWebsocketOrigin(String origin) throws ConfigException
    {
        failIfLocked();

        try
        {
            // The compiled pattern is discarded, because compiling only proves the syntax and the
            // raw string is what gets stored. A bad expression therefore leaves the previous
            // origin in place.
            Pattern.compile(origin);
        }
        catch(final PatternSyntaxException x)
        {
            throw new ConfigException("WebSocket origin is an invalid regular expresion: " + x.getLocalizedMessage());
        }

        theWebSocketOrigin = origin;
    }

    @Override
    public String getWebsocketOrigin()
    {
        return theWebSocketOrigin;
    }

    @Override
    public void setCORSOrigin(String origin) throws ConfigException
    {
        failIfLocked();

        // No format check is made, so any string is stored as given.
        theCORSOrigin = origin;
    }

    @Override
    public String getCORSOrigin()
    {
        return theCORSOrigin;
    }

    @Override
    public void setMaximumInboundRequestSize(int maxSize) throws ConfigException
    {
        failIfLocked();

        // Zero, the default, is inside the accepted range, and negative sizes throw.
        theMaxInboundRequestSize = checkRange("Maximum inbound request size", maxSize, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getMaximumInboundRequestSize()
    {
        return theMaxInboundRequestSize;
    }

    @Override
    public void setDebug(boolean debug)
    {
        // There is no failIfLocked call here, so this value can still change after locking.
        thisIsDebug = debug;
    }

    @Override
    public boolean isDebug()
    {
        return thisIsDebug;
    }

    @Override
    public String toString()
    {
        return "Client Service " + getName();
    }

    @Override
    public void setCookieDisabled(boolean cookie) throws ConfigException
    {
        failIfLocked();

        isCookieDisabled = cookie;
    }

    @Override
    public boolean isCookieDisabled()
    {
        return isCookieDisabled;
    }
}
