package com.dortaria.diffusion.api.topic;

/**
 * Helper interface that allow configuration of topic change introspection without needed to work out that the values
 * would be on all the different bits.
 **/
public interface TopicIntrospection
{
  /**
   * Indicates that the topic should be introspected for all changes.
   *
   * @see Topic#setIntrospectionMask(byte)
   **/
  public final static byte FULL = (byte) 0xFF;


  /**
   * Indicates that the topic should be introspected for changes in the topic data.
   *
   * @see Topic#setIntrospectionMask(byte)
   **/
  public final static byte UPDATE = 0x0001;


  /**
   * Indicates that the topic should be introspected for deletions.
   *
   * @see Topic#setIntrospectionMask(byte)
   **/
  public final static byte DELETE = 0x0002;
}
