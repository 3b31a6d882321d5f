package com.dortaria.diffusion.api.config;

/**
 * Write selector configuration interface.
 *
 */
public interface WriteSelectorConfig extends Config {

  /**
   * Return the owner root configuration reference.
   *
   * @return Root configuration.
   */
  public RootConfig getRoot();

  /**
   * Set the thread priority.
   *
   * @param priority
   *          The thread priority.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setThreadPriority(
    int priority) throws
    ConfigException;

  /**
   * Return the thread priority.
   *
   * @return The thread priority.
   */
  public int getThreadPriority();

  /**
   * Set the number of selectors. This is the number of selectors in the writer
   * service.
   *
   * @param size
   *          The selector size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setSize(
    int size) throws
    ConfigException;

  /**
   * Return the number of selectors. This is the number of selectors in the
   * writer service.
   *
   * @return The selector size.
   */
  public int getSize();

  /**
   * Set the timeout (in milliseconds) before a writer should go back and check
   * when it has been woken up for no reason.
   *
   * @param timeout
   *          The selector timeout.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setTimeout(
    long timeout) throws
    ConfigException;

  /**
   * Return the timeout (in milliseconds) before a writer should go back and
   * check when it has been woken up for no reason.
   *
   * @return The selector timeout.
   */
  public long getTimeout();

  /**
   * Set which load balancer method will be used to affect the selection of the
   * writer selector to assign to a newly connected client. If set to
   * round-robin then clients are assigned to writer selectors in turn. If set
   * to least-clients then the client is assigned to the writer selector with
   * the current least clients.
   *
   * @param balancer
   *          The LoadBalancer to use.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setLoadBalancer(
    MultiplexerConfig.LoadBalancer balancer) throws
    ConfigException;

  /**
   * Return which load balancer method will be used to affect the selection of
   * the writer selector to assign to a newly connected client.
   *
   * @return The LoadBalancer to use.
   */
  public MultiplexerConfig.LoadBalancer getLoadBalancer();

  /**
   * Set the size of the selector queue. The selector queue is sized so that
   * it's capacity can accommodate connections, tasks, and commands.
   * 
   * @param size The queue capacity.
   * @throws ConfigException If there is any configuration error.
   */
  public void setQueueSize(
    int size) throws
    ConfigException;
  
  /**
   * Return the size of the selector queue.
   * 
   * @return The queue capacity.
   */
  public int getQueueSize();
}
