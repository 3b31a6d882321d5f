package com.dortaria.diffusion.api.topic;

/**
 * API class used to generate topic names if they are needed.
 **/
public final class TopicNameGenerator
{
  /**
   * Topic number used for name generation.
   **/
  private static int theNumber = 0;


  /**
   * Default constructor.
   **/
  private TopicNameGenerator ()
  {
    // Nothing
  }


  /**
   * @return the next topic name.
   **/
  public static synchronized String getNextTopicName ()
  {
    // Synchronized so concurrent callers never share a number. Example: call 32 gives "10" and
    // call 33 gives "11".
    theNumber++;
    return Integer.toString (theNumber, 32); // Radix 32 keeps the names short.
  }

}
