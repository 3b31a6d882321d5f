package com.dortaria.diffusion.api.config;

/**
 * {@link TopicStatisticsConfig} represents a topic statistics entry that is configured within diffusion. It is used to associate the details of topic statistics with a diffusion server deployment.
 */
public interface TopicStatisticsConfig extends Config {
    
    /**
     * Returns the statistics configuration the topic statistics entry belongs to.
     * 
     * @return the statistics
     */
    @Deprecated
    public StatisticsConfig getStatistics();
    
    /**
     * Sets whether topic statistics is enabled on the diffusion server. If this is set to false, then all further topic statistics configuration will be obsolete.
     * 
     * @param enabled <code>true</code> if the topic statistics are enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Indicates if topic statistics are enabled.
     * 
     * @return <code>true</code> if the topic statistics are enabled
     */
    public boolean isEnabled();
    
    /**
     * Sets whether statistics on the instances of other topics is to be used on the diffusion server. If this is set to false, then only the topic endured instance(s) of the topic itself on the diffusion server.
     * 
     * @param instanceMonitoringEnabled <code>true</code> if statistics on other instances of the same topic is to be used for topic statistics
     */
    void setInstanceMonitoringEnabled(boolean instanceMonitoringEnabled);
    
    /**
     * Indicates if topic statistics on other instances of this topic is to be used on the diffusion server.
     * 
     * @return <code>true</code> if topic statistics on other instances of this topic is to be used
     */
    boolean isInstanceMonitoringEnabled();
    
}
