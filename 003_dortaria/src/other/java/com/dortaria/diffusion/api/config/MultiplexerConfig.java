package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Multiplexer configuration interface.
 *
 */
public interface MultiplexerConfig extends Config {

  /**
   * Return the owner root configuration reference.
   *
   * @return Root configuration.
   */
  public RootConfig getRoot();

  /**
   * Return the multiplexer name.
   *
   * @return The multiplexer name.
   */
  public String getName();

  /**
   * Set the multiplexer count.
   *
   * @param size
   *          The multiplexer size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setSize(
    int size) throws
    ConfigException;

  /**
   * Return the multiplexer count.
   *
   * @return The multiplexer size.
   */
  public int getSize();

  /**
   * Set the thread priority.
   *
   * @param threadPriority
   *          The thread priority.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setThreadPriority(
    int threadPriority) throws
    ConfigException;

  /**
   * Return the thread priority.
   *
   * @return The thread priority.
   */
  public int getThreadPriority();

  /**
   * Set the load balancer.
   *
   * @param loadBalancer
   *          The load balancer.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setLoadBalancer(
    LoadBalancer loadBalancer) throws
    ConfigException;

  /**
   * Return the load balancer.
   *
   * @return The load balancer.
   */
  public LoadBalancer getLoadBalancer();

  /**
   * Set the latency warning.
   *
   * @param latencyWarning
   *          The warning latency in milliseconds. Set to 0 to disable.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setLatencyWarning(
    long latencyWarning) throws
    ConfigException;

  /**
   * Return the latency warning.
   *
   * @return The warning latency in milliseconds.
   */
  public long getLatencyWarning();

  /**
   * Set the maximum session event queue size.
   *
   * @param maximumEventQueueSize
   *          The maximum event queue size. Set to 0 to disable.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMaximumEventQueueSize(
    int maximumEventQueueSize) throws
    ConfigException;

  /**
   * Return the maximum session event queue size.
   *
   * @return The maximum event queue size.
   */
  public int getMaximumEventQueueSize();

  /**
   * Used to indicate which mechanism should be used to load balance newly
   * connected clients among the multiplexers.
   *
   */
  public enum LoadBalancer {
    /**
     * Round robin.
     */
    ROUND_ROBIN,
    /**
     * Least clients.
     */
    LEAST_CLIENTS;

    /**
     * Maps a string symbol to its enum.
     */
    private static final Map<String, LoadBalancer> theStringToEnum = new HashMap<String, LoadBalancer>();

    static {
      // Enum constructors cannot reach static fields, so the map is filled here once all constants
      // exist. Each constant gets three keys, e.g. ROUND_ROBIN, round_robin and roundrobin.
      for ( LoadBalancer loadBalancer : values() ) {
        theStringToEnum.put( loadBalancer.toString(), loadBalancer );
        theStringToEnum.put( loadBalancer.toString().toLowerCase(Locale.ROOT), loadBalancer );
        theStringToEnum.put( removeUnderlines( loadBalancer.toString().toLowerCase(Locale.ROOT) ), loadBalancer );
      }
    }

    /**
     * Utility method to remove all underlines from a string.
     * 
     * @param symbol
     *          The string to be so changed.
     * @return the supplied string with all underlines removed.
     */
    private static String removeUnderlines(
      final String symbol ) {

      // The pattern is a plain underscore, so every underscore goes: least_clients becomes
      // leastclients.
      return symbol.replaceAll( "_", "" );
    }

    /**
     * Determine the enum for a given string symbol.
     * 
     * @param symbol
     *          The string used to represent the required enum value.
     * @return The enum for the symbol, or null if non exists.
     */
    public static LoadBalancer fromString(
      final String symbol ) {
        // A null symbol yields null instead of throwing from toLowerCase.
        if(symbol == null) return null;
      // The input is lowercased before lookup, so any casing of round_robin or roundrobin matches,
      // while a hyphenated form such as round-robin returns null.
      return theStringToEnum.get( symbol.toLowerCase(Locale.ROOT) );
    }
  }
}
