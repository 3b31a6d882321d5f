/*
 * Holds the buffer sizes and three boolean socket options for one connector, with the connector
 * link fixed at construction. Every setter first calls failIfLocked, so once the inherited lock is
 * on, a write is refused before its value is looked at. The getters return the stored values
 * without any checks.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;

/**
 * The socket conditioning configuration.
 *
 */
public final class SocketConditioningConfigImpl extends ConfigImpl implements SocketConditioningConfig
{
    private final ConnectorConfig theConnector;
    /**
     * These defaults apply until a setter replaces them: 4096 for input and 65536 for output.
     */
    private int theInputBufferSize = 4096;
    private int theOutputBufferSize = 65536;
    /**
     * All three flags start true.
     */
    private boolean thisKeepsAlive = true;
    private boolean thisHasNoDelay = true;
    private boolean thisReusesAddress = true;

    /**
     * Constructor.
     *
     * @param connector
     *            the connector configuration
     */
    public SocketConditioningConfigImpl(final ConnectorConfig connector)
    {
        theConnector = connector;
    }

    @Override
    public ConnectorConfig getConnector()
    {
        return theConnector;
    }

    @Override
    public void setInputBufferSize(final int size) throws ConfigException
    {
        failIfLocked();
        // checkRange is passed a floor of 8 and a ceiling of Integer.MAX_VALUE, and its result is
        // what gets stored, so a size it rejects leaves the previous value in place.
        theInputBufferSize = checkRange("Input buffer size", size, 8, Integer.MAX_VALUE);
    }

    @Override
    public int getInputBufferSize()
    {
        return theInputBufferSize;
    }

    @Override
    public void setOutputBufferSize(final int size) throws ConfigException
    {
        failIfLocked();
        theOutputBufferSize = checkRange("Output buffer size", size, 8, Integer.MAX_VALUE);
    }

    @Override
    public int getOutputBufferSize()
    {
        return theOutputBufferSize;
    }

    @Override
    public void setKeepAlive(final boolean keepAlive) throws ConfigException
    {
        failIfLocked();
        thisKeepsAlive = keepAlive;
    }

    @Override
    public boolean isKeepAlive()
    {
        return thisKeepsAlive;
    }

    @Override
    public void setNoDelay(final boolean noDelay) throws ConfigException
    {
        failIfLocked();
        thisHasNoDelay = noDelay;
    }

    @Override
    public boolean isNoDelay()
    {
        return thisHasNoDelay;
    }

    @Override
    public void setReuseAddress(final boolean reuseAddress) throws ConfigException
    {
        failIfLocked();
        thisReusesAddress = reuseAddress;
    }

    @Override
    public boolean isReuseAddress()
    {
        return thisReusesAddress;
    }
}
