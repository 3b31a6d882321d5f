package com.dortaria.diffusion.api;

/**
 * Thrown by ServerConnection.connect when authorisation rejects the connection. It is final, so it
 * has no subtypes.
 */
public final class AuthorisationException extends APIException
{
  private static final long serialVersionUID = 1L;

  /**
   * public constructor for an authorisation exception.
   * 
   * @param s the String that describes the exception
   * @param t a Throwable remembered with the exception
   */
  public AuthorisationException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * public constructor for an authorisation exception.
   * 
   * @param s the String that describes the exception
   */
  public AuthorisationException(String s)
  {
    super(s);
  }
}
