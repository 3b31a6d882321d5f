package com.dortaria.diffusion.api.config;

import java.util.Set;

/**
 * Topic replication configuration.
 *
 */
public interface TopicReplicationConfig extends Config
{
    /**
     *
     * @return Whether replication is enabled.
     */
    public boolean isEnabled();
    
    /**
     *
     * @param enabled
     *            whether replication is enabled.
     */
    public void setEnabled(boolean enabled);

    /**
     * @return the paths to included
     * 
     * @deprecated This is only in use when using the push PUSH model for
     *             replication. No replacement is available.
     */
    @Deprecated
    public Set<String> getIncludedPaths();

    /**
     * @param paths
     *            the paths to include
     * @throws ConfigException
     * 
     * @deprecated This is only in use when using the push PUSH model for
     *             replication. No replacement is available.
     */
    @Deprecated
    public void setIncludedPaths(Set<String>paths) throws ConfigException;
    
    /**
     * @return the paths to exclude
     * 
     * @deprecated This is only in use when using the push PUSH model for
     *             replication. No replacement is available.
     */
    @Deprecated
    public Set<String> getExcludedPaths();

    /**
     * @param paths
     *            the paths to exclude
     * @throws ConfigException
     * 
     * @deprecated This is only in use when using the push PUSH model for
     *             replication. No replacement is available.
     */
    @Deprecated
    public void setExcludedPaths(Set<String>paths) throws ConfigException;
}
