package com.dortaria.diffusion.scheduling.parser;

/**
 * A {@link ValueParser} for a whole number within a fixed range.
 */
public class SimpleValueParser implements ValueParser
{
  private final int theMinValue;
  private final int theMaxValue;

  /**
   * Constructor.
   *
   * @param pMinValue the smallest value allowed
   * @param pMaxValue the largest value allowed
   */
  public SimpleValueParser(int pMinValue, int pMaxValue)
  {
    theMinValue = pMinValue;
    theMaxValue = pMaxValue;
  }

  @Override
  public int parse(String pIn) throws Exception
  {
    int value = Integer.parseInt(pIn.trim());
    if (value < theMinValue || value > theMaxValue)
    {
      throw new Exception("Value " + value + " is not in the range " + theMinValue + "-" + theMaxValue);
    }
    return value;
  }

  @Override
  public int getMinValue()
  {
    return theMinValue;
  }

  @Override
  public int getMaxValue()
  {
    return theMaxValue;
  }
}
