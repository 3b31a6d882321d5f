/*
 * Value parser bounded by 0 and 23, the range of clock hours.
 */
package com.dortaria.diffusion.scheduling.parser;

public class HourValueParser extends SimpleValueParser
{
  public HourValueParser()
  {
    super(0, 23);
  }
}
