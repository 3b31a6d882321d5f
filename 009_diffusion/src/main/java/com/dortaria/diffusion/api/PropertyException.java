package com.dortaria.diffusion.api;

/**
 * A Property Exception is thrown if a value can't be set.
 */
public final class PropertyException extends APIException
{
  /**
   * Thrown by the SystemProperties setters when a value is rejected.
   */
  private static final long serialVersionUID = 1L;

  /**
   * public constructor for an PropertyException
   * 
   * @param s the String that describes the exception
   * @param t a Throwable remembered with the exception
   */
  public PropertyException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * public constructor for an PropertyException
   * 
   * @param s the String that describes the exception
   */
  public PropertyException(String s)
  {
    super(s);
  }
}
