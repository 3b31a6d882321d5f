package com.dortaria.diffusion.api.config;

/**
 * {@link ServerStatisticsConfig} represents a server statistics entry that is configured within diffusion. It is used to associate the details of server statistics with a diffusion server deployment.
 */
public interface ServerStatisticsConfig extends Config {
    
    /**
     * Returns the statistics configuration the server statistics entry belongs to.
     * 
     * @return the statistics
     */
    @Deprecated
    public StatisticsConfig getStatistics();
    
    /**
     * Sets whether statistics are enabled on the diffusion server. If this is set to false, then all further server statistics configuration will be obsolete.
     * 
     * @param enabled <code>true</code> if the server statistics are enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Indicates if server statistics are enabled.
     * 
     * @return <code>true</code> if the server statistics are enabled
     */
    public boolean isEnabled();
    
    /**
     * Sets whether statistics on the instances of other services is to be used on the diffusion server. If this is set to false, then only the service endured instance(s) of the service itself on the diffusion server.
     * 
     * @param instanceMonitoringEnabled <code>true</code> if statistics on other instances of the same service is to be used for server statistics
     */
    void setInstanceMonitoringEnabled(boolean instanceMonitoringEnabled);
    
    /**
     * Indicates if server statistics on other instances of this service is to be used on the diffusion server.
     * 
     * @return <code>true</code> if server statistics on other instances of this service is to be used
     */
    boolean isInstanceMonitoringEnabled();
    
}
