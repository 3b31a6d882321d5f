package com.dortaria.diffusion.eventpublisher;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;

/**
 * The management interface for an Event Publisher.
 * <p>
 * 
 * @see Description
 * @see DocumentedMBean
 */
@Description(value = "Management inferface for an Event Publisher")
@DocumentedMBean()
public interface EventPublisherMBean
  {
 
  /**
   * Close this Event Publisher connection.
   * <p>
   */
  @Description(value = "Close the connection to this Event Publisher")
  @Impact(1)
  public void close();
  
  /**
   * Obtain the pretty-printed uptime for this Event Publisher.
   * 
   * @return The pretty-printed uptime.
   */
  @Description(value = "the pretty-printed time that the service has been running")
  public String getUptime();
  
  /**
   * Obtain the uptime (in milliseconds) for this Event Publisher.
   * 
   * @return The uptime in milliseconds.
   */
  @Description(value = "the time in milliseconds that the service has been running")
  public long getUpTimeMillis();
  
  /**
   * Get the total number of messages for this Event Publisher.
   * 
   * @return the total number of Topic messages received from the Event Publisher.
   */
  @Description(value = "the total number of messages processed")
  public Long getTotalNumberOfMessages();
  }
