/*
 * Turns a millisecond count into readable English text, and parses compact duration strings such
 * as "90m" into a count and a TimeUnit. The two static methods are independent and share no state.
 */
package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for time manipulation.
 */
public final class TimeUtils {
  
  private TimeUtils() {
    // This class can be used statically
  }
  
  /**
   * Converts a long value representing the number of elapsed milliseconds to a readable time, such as "1 hour, 10 minutes, 5 seconds".
   * 
   * @param milliseconds The long value of the time in milliseconds
   * @return The human readable time as a String
   */
  public static String millisecondsToTimeString(long milliseconds) {
    long millis = milliseconds;
    
    // Each unit is subtracted from the remainder before the next smaller one is taken, so
    // 3,725,005 ms becomes 1 hour, 2 minutes, 5 seconds and 5 ms.
    long hours = TimeUnit.MILLISECONDS.toHours(millis);
    millis -= TimeUnit.HOURS.toMillis(hours);

    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
    millis -= TimeUnit.MINUTES.toMillis(minutes);

    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
    millis -= TimeUnit.SECONDS.toMillis(seconds);

    StringBuilder result = new StringBuilder();

    // Zero parts are skipped, so zero or negative input yields an empty string.
    if (hours > 0) {
      result.append(hours).append(hours == 1 ? " hour, " : " hours, ");
    }
    if (minutes > 0) {
      result.append(minutes).append(minutes == 1 ? " minute, " : " minutes, ");
    }
    if (seconds > 0) {
      result.append(seconds).append(seconds == 1 ? " second, " : " seconds, ");
    }
    if (millis > 0) {
      result.append(millis).append(millis == 1 ? " millisecond" : " milliseconds");
    }

    // A trailing ", " remains when milliseconds are zero, so 2000 ms gives "2 seconds, ", trimmed
    // here to "2 seconds".
    int length = result.length();
    if (length > 2 && ", ".equals(result.substring(length - 2))) {
      result.setLength(length - 2);
    }

    return result.toString();
  }
  
  public static Pair<Long,TimeUnit> parseTime(String timeString) {
    
    if(timeString == null || timeString.isEmpty()) {
      throw new IllegalArgumentException("Time format is empty");      
    }
    
    // matches() requires the whole string to be digits plus one unit letter, so "10 m" and "1h30m"
    // fail. Upper case such as "10M" is accepted and means minutes. Digits too large for a long
    // make parseLong throw NumberFormatException.
    Pattern pattern = Pattern.compile("(\\d+)([smhd])", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(timeString);

    if (matcher.matches()) {
      long value = Long.parseLong(matcher.group(1));
      String unit = matcher.group(2).toLowerCase();

      TimeUnit timeUnit;
      switch (unit) {
        case "s":
          timeUnit = TimeUnit.SECONDS;
          break;
        case "m":
          timeUnit = TimeUnit.MINUTES;
          break;
        case "h":
          timeUnit = TimeUnit.HOURS;
          break;
        case "d":
          timeUnit = TimeUnit.DAYS;
          break;
        default:
          throw new IllegalArgumentException("Invalid time: " + timeString);
      }
      return Pair.of(value, timeUnit);
    } else {
      throw new IllegalArgumentException("Invalid time format: " + timeString);
    }
  }
}
