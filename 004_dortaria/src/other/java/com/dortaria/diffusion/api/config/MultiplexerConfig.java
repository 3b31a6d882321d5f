package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Configuration for multiplexers.
 */
public interface MultiplexerConfig
  extends Config {

  /**
   * 2 << 16 is 131072 (2 to the 17th), not 65536.
   */
  public static final int DEFAULT_EVENT_QUEUE_SIZE = 2 << 16;

  /**
   * Returns the name of this multiplexer.
   * 
   * @return The name of the multiplexer.
   */
  public String getName();

  /**
   * Sets the number of threads in the multiplexer.
   * 
   * @param size Number of threads.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getSize()
   */
  public void setSize(int size)
      throws ConfigException;

  /**
   * Returns the number of threads in the multiplexer.
   * 
   * @return The number of multiplexer threads.
   * 
   * @see #setSize(int)
   */
  public int getSize();

  /**
   * Sets the priority level of the multiplexer threads.
   * 
   * @param priority Priority level (typically in the range 1..10).
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getThreadPriority()
   */
  @Deprecated
  public void setThreadPriority(int priority)
      throws ConfigException;

  /**
   * Returns the priority level of the multiplexer threads.
   * 
   * @return The priority level of the multiplexer threads.
   * 
   * @see #setThreadPriority(int)
   */
  @Deprecated
  public int getThreadPriority();

  /**
   * Sets the balancing strategy used across multiplexer threads.
   * 
   * @param strategy The load balancing strategy for allocating sessions to
   *                 multiplexer threads.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getLoadBalancer()
   */
  @Deprecated
  public void setLoadBalancer(LoadBalancer strategy)
      throws ConfigException;

  /**
   * Returns the balancing strategy used across multiplexer threads.
   * 
   * @return The load balancing strategy for allocating sessions to multiplexer
   *         threads.
   * 
   * @see #setLoadBalancer(LoadBalancer)
   */
  @Deprecated
  public LoadBalancer getLoadBalancer();

  /**
   * Sets the latencyWarning.
   * 
   * @param latencyWarning The latency warning in milliseconds.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getLatencyWarning()
   */
  public void setLatencyWarning(long latencyWarning)
      throws ConfigException;

  /**
   * Returns the latencyWarning.
   * 
   * @return the latencyWarning in milliseconds.
   * 
   * @see #setLatencyWarning(long)
   */
  public long getLatencyWarning();
  

  /**
   * Sets the maximum event queue size.
   * 
   * @param maximumEventQueueSize the maximum event queue size
   * @throws ConfigException if the value is invalid or the configuration has
   * been finalized.
   */
  void setMaximumEventQueueSize(int maximumEventQueueSize) throws ConfigException;
  
  /**
   * Returns the configured maximum event queue size.
   * 
   * @return The maximunm event queue size.
   * 
   * @see #setMaximumEventQueueSize(int)
   */
  int getMaximumEventQueueSize();
  
  /**
   * Multiplexer load balancing strategy for allocating sessions to
   * multiplexer threads.
   */
  public static enum LoadBalancer {
    ROUND_ROBIN, LEAST_CLIENTS;

    /**
     * Holds three keys per constant, e.g. "LEAST_CLIENTS", "least_clients" and "leastclients", so
     * lookups accept the name with or without underscores.
     */
    private static final Map<String, LoadBalancer> TO_ENUM = new HashMap<String, LoadBalancer>();
    static {
      for (LoadBalancer e : LoadBalancer.values()) {
        TO_ENUM.put(e.toString(), e);
        TO_ENUM.put(e.toString().toLowerCase(Locale.ROOT), e);
        TO_ENUM.put(removeUnderlines(e.toString().toLowerCase(Locale.ROOT)), e);
      }
    }

    /**
     * The "_" pattern has no special regex meaning, so every underscore is removed literally.
     */
    private static String removeUnderlines(String string) {
      return string.replaceAll("_", "");
    }

    /**
     * Maps the supplied symbol to a {@code LoadBalancer}, ignoring case.
     *
     * @param symbol the string symbol to map to a {@code LoadBalancer}
     * @return the {@code LoadBalancer} for the supplied symbol
     */
    public static LoadBalancer fromString(String symbol) {
      // Null returns null, as does any symbol that matches no key after lowercasing.
      if (symbol == null) {
        return null;
      } else {
        // The keys and the symbol are both lowercased in the root locale, so "Round_Robin"
        // and "ROUNDROBIN" both resolve to ROUND_ROBIN.
        return TO_ENUM.get(symbol.toLowerCase(Locale.ROOT));
      }
    }
  }

}
