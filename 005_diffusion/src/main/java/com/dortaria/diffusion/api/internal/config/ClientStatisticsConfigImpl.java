/*
 * Holds two client statistics frequencies, each defaulting to 3600000 and range-checked on set.
 * Neither setter calls failIfLocked, so both can change after locking.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;

/**
 * Implementation of {@link ClientStatisticsConfig}.
 *
 */
public final class ClientStatisticsConfigImpl extends ConfigImpl implements ClientStatisticsConfig
{
    private long theOutputFrequency = 3600000;

    private long theResetFrequency = 3600000;

    @Override
    public long getOutputFrequency()
    {
        return theOutputFrequency;
    }

    @Override
    public void setOutputFrequency(long frequency) throws ConfigException
    {
        theOutputFrequency = checkRange("Client statistics output frequency", frequency, 1, Long.MAX_VALUE);
    }

    @Override
    public long getResetFrequency()
    {
        return theResetFrequency;
    }

    @Override
    public void setResetFrequency(long frequency) throws ConfigException
    {
        // The lower bound is 0 here but 1 for the output frequency, so a reset frequency of zero
        // is accepted while an output frequency of zero throws.
        theResetFrequency = checkRange("Client statistics reset frequency", frequency, 0, Long.MAX_VALUE);
    }

}
