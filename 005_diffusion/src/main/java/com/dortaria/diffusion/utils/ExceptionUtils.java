package com.dortaria.diffusion.utils;

/**
 * Exception related utilities (eclectic).
 */
public final class ExceptionUtils {

  private ExceptionUtils() {
    // This class can be used statically
  }

  /**
   * Walk down the chain of causes, starting with the Throwable itself, until either one is an instance of the
   * class given, or there are no more causes.
   *
   * @param t The Throwable to test
   * @param clazz The test is for the Throwable or one of its causes being an instance of this class
   * @return true if t or one of its causes is an instance of clazz
   */
  public static boolean causeIs(Throwable t, Class<? extends Throwable> clazz) {
    // t itself is tested first, and a null t returns false. Subclasses of clazz also match, since
    // isInstance is used.
    for (Throwable e = t; e != null; e = e.getCause()) {
      if (clazz.isInstance(e)) {
        return true;
      }
    }
    return false;
  }

}
