package com.dortaria.diffusion.api.stats;

/**
 * Basic Statistics
 */

public interface Statistics {
    
    /**
     * Returns the time at which the entity was started/created
     * @return The start/created time of the entity in milliseconds
     */
    public long getStartTimeMillis();

    /**
     * Returns the number of milliseconds the entity has been operating
     * for
     * @return The uptime of the entity in milliseconds
     */
    public long getUptimeMillis();
    
    /**
     * Returns the time the entity has been operating for
     * @return Human readable uptime
     */
    public String getUptime();

}
