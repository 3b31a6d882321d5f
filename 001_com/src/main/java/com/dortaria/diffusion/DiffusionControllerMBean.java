/*
 * Management operations for the server controller: stopping it, reading or setting the buffer-pool
 * tidy interval and client queue depth, and reading uptime, licence expiry, memory and
 * connected-client figures.
 */
package com.dortaria.diffusion;

public interface DiffusionControllerMBean {


  /**
   * DiffusionController returns early on repeat calls, and otherwise ends by halting the JVM.
   */
  void stopController() ;

  int getBufferPoolsTidyInterval();

  void setBufferPoolsTidyInterval(int seconds);

  String getUptime();

  int getClientQueueMaximumDepth();

  void setClientQueueMaximumDepth(int queueDepth);

  int getClientQueueLowerThreshold();

  int getClientQueueUpperThreshold();

  boolean isClientQueueConflating();

  String getLicenseExpiryDate();

  Long getFreeMemory();

  Long getMaxMemory();

  Long getTotalMemory();

  int getCurrentUserCount();



}
