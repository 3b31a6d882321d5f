package com.dortaria.diffusion.api;

import com.dortaria.diffusion.logs.Logs;

import java.util.logging.Handler;

/**
 * Static facade over Logs, so API users reach the shared logger and its handlers. The private
 * constructor stops instantiation.
 */
public class APILogs
{
  private APILogs()
  {
  }
  
  /**
   * @return the logger for the API
   */
  public static LogWriter getLogger()
  {
    return Logs.getLogger();
  }

  /**
   * Adds the specified log handler.
   * 
   * @param handler the handler
   */
  public static void addHandler(Handler handler)
  {
    Logs.addHandler(handler);
  }

  /**
   * Removes the specified log handler.
   * 
   * @param handler the handler
   */
  public static void removeHandler(Handler handler)
  {
    Logs.removeHandler(handler);
  }
}
