/*
 * Integer string field metadata; its builder takes a default value either as an int or as a
 * BigInteger.
 */
package com.dortaria.diffusion.client.content.metadata;

import java.math.BigInteger;

public interface MIntegerString extends MString {

   public interface Builder extends MString.AbstractBuilder<MIntegerString, Builder> {
      
      public Builder defaultValue(int value);
     
      public Builder defaultValue(BigInteger value) throws IllegalArgumentException;
   }
}
