package com.dortaria.diffusion.scheduling;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.scheduling.parser.AlwaysTrueValueMatcher;
import com.dortaria.diffusion.scheduling.parser.HourValueParser;
import com.dortaria.diffusion.scheduling.parser.MinuteValueParser;
import com.dortaria.diffusion.scheduling.parser.SimpleValueParser;
import com.dortaria.diffusion.scheduling.parser.ValueMatcher;
import com.dortaria.diffusion.scheduling.parser.ValueParser;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run by the {@link SchedulerImpl} at the minutes its cron frequency
 * names.
 * <p>
 * The frequency has five fields separated by spaces: minute (0-59), hour
 * (0-23), day of the month (1-31), month (1-12) and day of the week (0-6,
 * Sunday is 0). A field is {@code *}, a value, a range {@code a-b}, either of
 * these followed by a step {@code /n}, or a comma separated list of them. For
 * example "&#042; &#042; &#042; &#042; &#042;" runs the task every minute and
 * "30 2 &#042; &#042; 1-5" at 02:30 on week days.
 */
public final class ScheduleEntry
{
  private static final Logger LOG = LoggerFactory.getLogger(ScheduleEntry.class);

  private final String theName;
  private final String theFrequency;
  private final RunnableTask theTask;
  private final ValueMatcher theMinutes;
  private final ValueMatcher theHours;
  private final ValueMatcher theDaysOfMonth;
  private final ValueMatcher theMonths;
  private final ValueMatcher theDaysOfWeek;

  /**
   * Constructor.
   *
   * @param pName the name of the schedule
   * @param pFrequency the cron frequency
   * @param pTask the task to run
   * @throws APIException if the frequency is invalid
   */
  ScheduleEntry(String pName, String pFrequency, RunnableTask pTask) throws APIException
  {
    theName = pName;
    theFrequency = pFrequency;
    theTask = pTask;

    final String[] fields = pFrequency == null ? new String[0] : pFrequency.trim().split("\\s+");
    if (fields.length != 5)
    {
      throw new APIException("Invalid frequency '" + pFrequency + "' for schedule " + pName);
    }
    try
    {
      theMinutes = matcher(fields[0], new MinuteValueParser());
      theHours = matcher(fields[1], new HourValueParser());
      theDaysOfMonth = matcher(fields[2], new SimpleValueParser(1, 31));
      theMonths = matcher(fields[3], new SimpleValueParser(1, 12));
      theDaysOfWeek = matcher(fields[4], new SimpleValueParser(0, 6));
    }
    catch (Exception ex)
    {
      throw new APIException("Invalid frequency '" + pFrequency + "' for schedule " + pName, ex);
    }
  }

  /**
   * Run the task if the time matches the frequency.
   *
   * @param pCalendar the current time
   */
  void check(GregorianCalendar pCalendar)
  {
    if (theMinutes.match(pCalendar.get(Calendar.MINUTE))
        && theHours.match(pCalendar.get(Calendar.HOUR_OF_DAY))
        && theDaysOfMonth.match(pCalendar.get(Calendar.DAY_OF_MONTH))
        && theMonths.match(pCalendar.get(Calendar.MONTH) + 1)
        && theDaysOfWeek.match(pCalendar.get(Calendar.DAY_OF_WEEK) - 1))
    {
      try
      {
        theTask.run();
      }
      catch (RuntimeException ex)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(I18nUtils.getText("SCHEDULING_TASK_FAILURE"), theName, ex);
        }
      }
    }
  }

  /**
   * @return the name of the schedule
   */
  public String getName()
  {
    return theName;
  }

  /**
   * @return the cron frequency
   */
  public String getFrequency()
  {
    return theFrequency;
  }

  @Override
  public String toString()
  {
    return theName + " [" + theFrequency + "]";
  }

  private static ValueMatcher matcher(String pField, ValueParser pParser) throws Exception
  {
    if ("*".equals(pField))
    {
      return new AlwaysTrueValueMatcher();
    }
    final int min = pParser.getMinValue();
    final int max = pParser.getMaxValue();
    final boolean[] values = new boolean[max + 1];
    for (String part : pField.split(","))
    {
      int step = 1;
      final int slash = part.indexOf('/');
      if (slash >= 0)
      {
        step = Integer.parseInt(part.substring(slash + 1));
        if (step < 1)
        {
          throw new Exception("Invalid step in " + part);
        }
        part = part.substring(0, slash);
      }
      final int from;
      final int to;
      final int dash = part.indexOf('-');
      if ("*".equals(part))
      {
        from = min;
        to = max;
      }
      else if (dash >= 0)
      {
        from = pParser.parse(part.substring(0, dash));
        to = pParser.parse(part.substring(dash + 1));
      }
      else
      {
        from = pParser.parse(part);
        to = slash >= 0 ? max : from;
      }
      for (int value = from; value <= to; value += step)
      {
        values[value] = true;
      }
    }
    return pTest -> pTest >= 0 && pTest < values.length && values[pTest];
  }
}
