package com.dortaria.diffusion.api;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * The logging interface used by the API.
 */
public interface LogWriter
{
  /**
   * Unlike severe, warning, advice and fine, the finest and info methods have no variant that
   * takes a Throwable.
   */
  void addHandler(Handler handler);
  
  void removeHandler(Handler handler);
  
  /**
   * Uses java.util.logging levels. The is...Logging queries report against the level set here,
   * with advice standing for the config/advice level.
   */
  public void setLevel(Level level);
  
  /**
   * Logs a simple severe message to the logging system.
   * 
   * @param message the severe message
   */
  public void severe(String message);
  
  /**
   * Logs a severe message plus exception stack to the logging system.
   * 
   * @param message the severe message
   * @param exception the Throwable object to add to the message
   */
  public void severe(String message, Throwable exception);
  
  /**
   * Logs a simple warning message to the logging system.
   * 
   * @param message the warning message
   */
  public void warning(String message);
  
  /**
   * Logs a warning message plus exception stack to the logging system.
   * 
   * @param message the warning message
   * @param exception the Throwable object to add to the message
   */
  public void warning(String message, Throwable exception);

  /**
   * Logs a simple config/advice message to the logging system.
   * 
   * @param message the config/advice message
   */
  public void advice(String message);
  
  /**
   * Logs a config/advice message plus exception stack to the logging system.
   * 
   * @param message the config/advice message
   * @param exception the Throwable object to add to the message
   */
  public void advice(String message, Throwable exception);

  /**
   * Logs a simple fine message to the logging system.
   * 
   * @param message the fine message
   */
  public void fine(String message);
  
  /**
   * Logs a fine message plus exception stack to the logging system.
   * 
   * @param message the fine message
   * @param exception the Throwable object to add to the message
   */
  public void fine(String message, Throwable exception);
  
  /**
   * Logs a simple finest message to the logging system.
   * 
   * @param message the finest message
   */
  public void finest(String message);
  
  /**
   * Logs a simple Info message to the logging system.
   * 
   * @param message the info message
   */
  public void info(String message);
  
  /**
   * Returns true if the log level is severe or higher.
   * 
   * @return true if the log level is severe or higher.
   */
  public boolean isSevereLogging();
  
  /**
   * Returns true if the log level is warning or higher.
   * 
   * @return true if the log level is warning or higher.
   */
  public boolean isWarningLogging();

  /**
   * Returns true if the log level is advice or higher.
   * 
   * @return true if the log level is advice or higher.
   */
  public boolean isAdviceLogging();

  /**
   * Returns true if the log level is info or higher.
   * 
   * @return true if the log level is info or higher.
   */
  public boolean isInfoLogging();

  /**
   * Returns true if the log level is fine or higher.
   * 
   * @return true if the log level is fine or higher.
   */
  public boolean isFineLogging();

  /**
   * Returns true if the log level is finest
   * 
   * @return true if the log level is finest
   */
  public boolean isFinestLogging();
}
