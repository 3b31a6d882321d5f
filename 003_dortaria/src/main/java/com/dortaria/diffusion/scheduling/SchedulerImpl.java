/*
 * Drives a once-a-minute tick on a single-thread scheduled executor, starting at the next whole
 * minute, and on each tick hands the current time to the check method of every registered
 * ScheduleEntry. Entries sit in a copy-on-write list, so adding or cancelling one during a tick
 * does not disturb the loop in progress. stop cancels the tick and shuts the executor down.
 */
package com.dortaria.diffusion.scheduling;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SchedulerImpl implements RunnableTask
{
  private static final Logger LOG = LoggerFactory.getLogger(SchedulerImpl.class);

  private Future<?> theFuture = null;
  /**
   * One calendar is reset to the current time and reused on every tick.
   */
  private final GregorianCalendar calendar = new GregorianCalendar();
  private final ScheduledExecutorService theScheduler;
  private List<ScheduleEntry> theEntries;

  SchedulerImpl()
  {
    theScheduler = Executors.newSingleThreadScheduledExecutor();
    try
    {
      theEntries = new CopyOnWriteArrayList<ScheduleEntry>();
      long nowInSeconds = System.currentTimeMillis() / 1000;
      int currSecond = (int) (nowInSeconds % 60);
      // Aligns the first tick to a minute boundary: at 47 seconds past the minute, currSecond is
      // 47 and the delay is 13 seconds.
      int delay = 60 - currSecond;
      theFuture = theScheduler.scheduleWithFixedDelay(this, delay, 60, TimeUnit.SECONDS);
    }
    catch (Exception ex)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(I18nUtils.getText("SCHEDULING_START_FAILURE"), ex);
      }
    }
  }

  ScheduleEntry addSchedule(String pName, String pFrequency, RunnableTask pRunnable) throws APIException
  {
    ScheduleEntry schedule = new ScheduleEntry(pName, pFrequency, pRunnable);
    theEntries.add(schedule);
    return schedule;
  }

  @Override
  public void run()
  {
    calendar.setTimeInMillis(System.currentTimeMillis());
    for (ScheduleEntry entry : theEntries)
    {
      entry.check(calendar);
    }
  }

  boolean cancelSchedule(ScheduleEntry pEntry)
  {
    return theEntries.remove(pEntry);
  }

  void stop()
  {
    if (theFuture != null)
    {
      theFuture.cancel(true);
    }
    theScheduler.shutdown();
  }

}
