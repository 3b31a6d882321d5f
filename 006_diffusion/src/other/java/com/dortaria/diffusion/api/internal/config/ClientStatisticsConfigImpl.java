/*
 * Settings for client statistics, owned by a StatisticsConfig. Only setLogName checks the lock.
 * The enabled flag, instance monitoring and both frequencies stay changeable after locking. Output
 * and reset frequency both default to 3600000, and each is validated by ConfigImpl.checkRange.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.StatisticsConfig;

public final class ClientStatisticsConfigImpl
    extends ConfigImpl
    implements ClientStatisticsConfig {

    private final StatisticsConfig theStatistics;

    private boolean thisIsEnabled = false;
    private boolean monitorInstances = false;
    private String theLogName = null;
    private long theOutputFrequency = 3600000;
    private long theResetFrequency = 3600000;

    public ClientStatisticsConfigImpl(StatisticsConfig statistics) {
        theStatistics = statistics;
    }

    @Override
    public StatisticsConfig getStatistics() {
        return theStatistics;
    }

    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // No lock check is made here, so enabling can be toggled on a locked configuration.
        thisIsEnabled = enabled;
    }

    @Override
    public String getLogName() {
        return theLogName;
    }

    @Override
    public void setLogName(String logName) throws ConfigException {
        failIfLocked();
        // The log name is stored unchecked and may be null, which is also the default.
        theLogName = logName;
    }

    @Override
    public long getOutputFrequency() {
        return theOutputFrequency;
    }

    @Override
    public void setOutputFrequency(long frequency) throws ConfigException {
        // There is no failIfLocked call here. The minimum is 1, so zero is rejected, unlike the
        // reset frequency.
        theOutputFrequency = checkRange("Client statistics output frequency", frequency, 1, Long.MAX_VALUE);
    }

    @Override
    public long getResetFrequency() {
        return theResetFrequency;
    }

    @Override
    public void setResetFrequency(long frequency) throws ConfigException {
        // Zero is accepted here, whereas the output frequency must be at least 1.
        theResetFrequency = checkRange("Client statictics reset frequency", frequency, 0, Long.MAX_VALUE);
    }

    @Override
    public boolean isInstanceMonitoringEnabled() {
        return monitorInstances;
    }

    @Override
    public void setInstanceMonitoringEnabled(boolean enabled) {
        // Like setEnabled, this setter skips the lock check.
        monitorInstances = enabled;
    }

}
