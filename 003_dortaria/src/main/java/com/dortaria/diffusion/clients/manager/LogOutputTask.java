/*
 * Builds one comma-separated line of client connection counts each time the task runs and passes
 * it to StatisticsManager.logStats; the statistics object is fixed at construction but read afresh
 * on every run.
 */
package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.statistics.ClientConnectionStatistics;
import com.dortaria.diffusion.statistics.StatisticsManager;

/**
 * Used to schedule logging of client connection statistics.
 */

public class LogOutputTask implements RunnableTask
{

  private final ClientConnectionStatistics theStats;
  
  /**
   * Create a task that logs the given statistics.
   * @param stats
   */
  public LogOutputTask(ClientConnectionStatistics stats)
  {
    theStats = stats;
  }

  /* (non-Javadoc)
   * @see com.dortaria.diffusion.api.threads.RunnableTask#run()
   */
  public void run()
  {
    // A capacity of 100 only presizes the builder, which still grows when the appended text is
    // longer.
    StringBuilder buf = new StringBuilder(100);
    buf.append("Concurrent Client Count=").append(Integer.toString(theStats.getConcurrentClientCount()));
    buf.append(",Max Concurrent Client Count=").append(Integer.toString(theStats.getMaximumConcurrentClientCount()));
    buf.append(",Max Daily Clients=").append(Integer.toString(theStats.getMaximumDailyClientCount()));
    // The connection counts use their own string form, with no label.
    buf.append(",").append(theStats.getConnectionCounts());
    
    StatisticsManager.logStats(buf.toString());
  }

}
