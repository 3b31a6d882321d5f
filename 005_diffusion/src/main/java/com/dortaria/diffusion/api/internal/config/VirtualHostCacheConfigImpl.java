/*
 * Holds the size limits, file life time and debug flag of a virtual host cache, starting from
 * fixed defaults set in the constructor. Every setter calls failIfLocked before it touches a
 * field. Each numeric value is stored as checkRange returns it.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;

import java.time.Duration;

/**
 * Configuration of a virtual host cache.
 *
 */
public final class VirtualHostCacheConfigImpl extends ConfigImpl implements
    VirtualHostCacheConfig {

    private int theFileSizeLimit;
    private int theCacheSizeLimit;
    private long theFileLifeTime;
    private boolean thisIsDebug;

    /**
     * Constructor.
     */
    public VirtualHostCacheConfigImpl() {
        theFileSizeLimit = 1024000;
        theCacheSizeLimit = 10240000;
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        theFileLifeTime = Duration.ofDays(1).toMillis();
        thisIsDebug = false;
    }

    @Override
    public void setFileSizeLimit(int limit) throws ConfigException {
        failIfLocked();

        // The bounds passed are 0 and Integer.MAX_VALUE, so every non-negative int is in range and
        // 0 is accepted.
        theFileSizeLimit = checkRange(
            "Virtual host file size limit",
            limit,
            0,
            Integer.MAX_VALUE);
    }

    @Override
    public int getFileSizeLimit() {
        return theFileSizeLimit;
    }

    @Override
    public void setCacheSizeLimit(int limit) throws ConfigException {
        failIfLocked();

        // Uses the same bounds as the file size limit, so both limits accept 0.
        theCacheSizeLimit = checkRange(
            "Virtual Host cache size limit",
            limit,
            0,
            Integer.MAX_VALUE);
    }

    @Override
    public int getCacheSizeLimit() {
        return theCacheSizeLimit;
    }

    @Override
    public void setFileLifeTime(long lifeTime) throws ConfigException {
        failIfLocked();

        // Uses the long overload with bounds 0 and Long.MAX_VALUE, matching the long type of the
        // constructor default.
        theFileLifeTime = checkRange(
            "Virtual Host file life time",
            lifeTime,
            0L,
            Long.MAX_VALUE);
    }

    @Override
    public long getFileLifeTime() {
        return theFileLifeTime;
    }

    @Override
    public void setDebug(boolean debug) throws ConfigException {
        // The lock check comes before the assignment, so the flag stays unchanged if failIfLocked
        // throws.
        failIfLocked();
        thisIsDebug = debug;
    }

    @Override
    public boolean isDebug() {
        return thisIsDebug;
    }
}
