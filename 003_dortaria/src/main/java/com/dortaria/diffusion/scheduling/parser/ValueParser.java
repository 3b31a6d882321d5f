/*
 * Contract for turning text into an int, with declared minimum and maximum bounds.
 */
package com.dortaria.diffusion.scheduling.parser;

public interface ValueParser
{
  public int parse(String pIn) throws Exception;
  public int getMinValue();
  public int getMaxValue();
}
