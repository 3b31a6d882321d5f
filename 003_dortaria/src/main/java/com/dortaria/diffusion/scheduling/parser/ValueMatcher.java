/*
 * Contract for testing whether a single integer value is accepted.
 */
package com.dortaria.diffusion.scheduling.parser;

public interface ValueMatcher
{
  boolean match(int pTest);
}
