package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link StatisticsConfig} represents the configuration required to change the behaviour of statistical event data in diffusion.
 */
public interface StatisticsConfig extends Config {
    
    /**
     * Returns the server configuration the statistics entry belongs to.
     * 
     * @return the server
     */
    @Deprecated
    public ServerConfig getServer();
    
    /**
     * Sets whether statistics are enabled on the diffusion server. If this is set to false, then all further statistics configuration will be obsolete.
     * 
     * @param enabled <code>true</code> if statistics are enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Indicates if statistics are enabled.
     * 
     * @return <code>true</code> if statistics are enabled
     */
    public boolean isEnabled();
    
    /**
     * Returns the client statistics configuration tree.
     * 
     * @return the client statistics configuration tree
     */
    public ClientStatisticsConfig getClientStatistics();
    
    /**
     * Returns the publisher statistics configuration tree.
     * 
     * @return the publisher statistics configuration tree
     */
    public PublisherStatisticsConfig getPublisherStatistics();
    
    /**
     * Returns the server statistics configuration tree.
     * 
     * @return the server statistics configuration tree
     */
    public ServerStatisticsConfig getServerStatistics();
    
    /**
     * Returns the topic statistics configuration tree.
     * 
     * @return the topic statistics configuration tree
     */
    public TopicStatisticsConfig getTopicStatistics();
    
    /**
     * Adds a reporter entry to the statistics. If a reporter is already specified by the name, it will be updated with the type overriding the current value.
     * 
     * @param name the name of the reporter
     * @param type the type of the reporter
     * 
     * @return the updated (or newly created) reporter
     * 
     * @throws ConfigException
     */
    public ReporterConfig addReporter(String name, ReporterConfig.Type type) throws ConfigException;
    
    /**
     * Returns a reporter entry with the specified name.
     * 
     * @param name the name of the reporter
     * 
     * @return the reporter
     */
    public ReporterConfig getReporter(String name);
    
    /**
     * Returns a list of reporter entries.
     * 
     * @return the list of reporter entries
     */
    public List<ReporterConfig> getReporters();
    
}
