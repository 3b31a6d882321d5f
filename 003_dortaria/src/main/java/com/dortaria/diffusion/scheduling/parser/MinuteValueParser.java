/*
 * Value parser bounded by 0 and 59, the range of minutes.
 */
package com.dortaria.diffusion.scheduling.parser;

public class MinuteValueParser extends SimpleValueParser
{
  public MinuteValueParser()
  {
    super(0, 59);
  }
}
