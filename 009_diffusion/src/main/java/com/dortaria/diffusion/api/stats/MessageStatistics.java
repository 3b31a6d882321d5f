package com.dortaria.diffusion.api.stats;

/**
 * Statistics for a set of Messages.
 */

public interface MessageStatistics {

    /**
     * Returns the total number of messages
     */
    public long getNumberOfMessages();
    
    /**
     * Returns the maximum message size in bytes 
     **/
    public long getMaximumMessageSize();
    
    /**
     * Returns the minimum message size in bytes 
     **/
    public long getMinimumMessageSize();
    
    /**
     * Returns the average message size in bytes 
     **/
    public long getAverageMessageSize();
    
}
