package com.dortaria.diffusion.scheduling;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ScheduledTask;

/**
 * A very simple scheduler. For information regarding the schedule formatting,
 * see {@link ScheduleEntry}.
 */
public final class Scheduler
{
  private static SchedulerImpl theInstance = new SchedulerImpl();

  private Scheduler()
  {
  }

  /**
   * Add a new schedule.
   * 
   * @param pSchedule the task, supplying its own name and frequency
   * @return the new schedule entry
   * @throws APIException
   */
  public static ScheduleEntry addSchedule(ScheduledTask pSchedule) throws APIException
  {
    return theInstance.addSchedule(pSchedule.getName(), pSchedule.getFrequency(), pSchedule);
  }

  /**
   * Add a new schedule.
   * 
   * @param pName the schedule name
   * @param pFrequency the schedule frequency
   * @param pScheduledTask the task to run
   * @return the new schedule entry
   * @throws APIException
   */
  public static ScheduleEntry addSchedule(String pName, String pFrequency, RunnableTask pScheduledTask)
      throws APIException
  {
    return theInstance.addSchedule(pName, pFrequency, pScheduledTask);
  }

  /**
   * Cancel a schedule.
   * 
   * @param pEntry the entry to cancel
   * @return true if it was removed.
   */
  public static boolean cancelSchedule(ScheduleEntry pEntry)
  {
    return theInstance.cancelSchedule(pEntry);
  }

  /**
   * Stop the scheduler.
   */
  public static void stop()
  {
    theInstance.stop();
  }

}
