package com.dortaria.diffusion.api;

import com.dortaria.diffusion.exceptions.DiffusionException;

/**
 * Base class of the API exceptions in this package, such as AuthorisationException and
 * PropertyException.
 */
public class APIException extends DiffusionException
{
  private static final long serialVersionUID = 1L;

  /**
   * public constructor for an APIException
   * 
   * @param s the String that describes the exception
   * @param t a Throwable remembered with the exception
   */
  public APIException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * public constructor for an APIException
   * 
   * @param s the String that describes the exception
   */
  public APIException(String s)
  {
    super(s);
  }
}
