/*
 * Matcher that accepts every value it is given, whatever the integer.
 */
package com.dortaria.diffusion.scheduling.parser;

public class AlwaysTrueValueMatcher implements ValueMatcher
{
  @Override
  public boolean match(int pTest)
  {
    return true;
  }
}
