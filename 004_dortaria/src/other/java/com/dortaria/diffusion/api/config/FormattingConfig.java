package com.dortaria.diffusion.api.config;

import java.text.DateFormat;

/**
 * Configuration for formatting data.
 */
public interface FormattingConfig
  extends Config{
  
  /** Default date format. */
  public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
  
  /** Default time format. */
  public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
  
  /** Default date time format. */
  public static final String DEFAULT_DATE_TIME_FORMAT = DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT;

  /** Default timestamp format. */
  public static final String DEFAULT_TIMESTAMP_FORMAT = DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT + ".SSS";

  /**
   * Sets the date format.
   * 
   * @param format Date format.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getDateFormat()
   * @see #newDateFormat()
   */
  public void setDateFormat(String format)
      throws ConfigException;

  /**
   * Gets the date format.
   * 
   * @return The date format.
   * 
   * @see #setDateFormat(String)
   * @see #newDateFormat()
   */
  public String getDateFormat();

  /**
   * Creates and returns a new date format object for the <code>dateFormat</code>.
   * 
   * @return The date format.
   * 
   * @see #setDateFormat(String)
   * @see #getDateFormat()
   */
  public DateFormat newDateFormat();

  /**
   * Sets the date-time format.
   * 
   * @param format The date-time format.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #newDateTimeFormat()
   * @see #getDateTimeFormat()
   */
  public void setDateTimeFormat(String format)
      throws ConfigException;
  
  /**
   * Creates and returns a new date-time format object for the
   * <code>dateTimeFormat</code>.
   * 
   * @return The date-time format.
   * 
   * @see #setDateTimeFormat(String)
   * @see #getDateTimeFormat()
   */
  public DateFormat newDateTimeFormat();
  
  /**
   * Gets the date-time format.
   * 
   * @return The date-time format.
   * 
   * @see #setDateTimeFormat(String)
   * @see #newDateTimeFormat()
   */
  public String getDateTimeFormat();

  /**
   * Sets the time format.
   * 
   * @param format The time format.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getTimeFormat()
   * @see #newTimeFormat()
   */
  public void setTimeFormat(String format)
      throws ConfigException;

  /**
   * Gets the time format.
   * 
   * @return The time format.
   * 
   * @see #setTimeFormat(String)
   * @see #newTimeFormat()
   */
  public String getTimeFormat();
  
  /**
   * Creates and returns a new date format object for the <code>timeFormat</code>.
   * 
   * @return The time format.
   * 
   * @see #setTimeFormat(String)
   * @see #getTimeFormat()
   */
  public DateFormat newTimeFormat();
  
  /**
   * Sets the timestamp format.
   * 
   * @param format The timestamp format.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getTimestampFormat()
   * @see #newTimestampFormat()
   */
  public void setTimestampFormat(String format)
      throws ConfigException;

  /**
   * Gets the timestamp format.
   * 
   * @return The timestamp format.
   * 
   * @see #setTimestampFormat(String)
   * @see #newTimestampFormat()
   */
  public String getTimestampFormat();
  
  /**
   * Creates and returns a new date format object for the <code>timestampFormat</code>.
   * 
   * @return The timestamp format.
   * 
   * @see #setTimestampFormat(String)
   * @see #getTimestampFormat()
   */
  public DateFormat newTimestampFormat();
}
