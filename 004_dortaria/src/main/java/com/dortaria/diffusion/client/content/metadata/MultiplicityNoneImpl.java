/*
 * Fixed multiplicity of zero occurrences: minimum and maximum are both 0, so it reports itself as
 * bounded and fixed, yet as neither single nor repeating.
 */
package com.dortaria.diffusion.client.content.metadata;

final class MultiplicityNoneImpl implements MNode.Multiplicity {

   @Override
   public int minimum() {
      return 0;
   }

   @Override
   public int maximum() {
      return 0;
   }

   @Override
   public boolean hasMaximum() {
      return true;
   }

   @Override
   public boolean isRepeating() {
      return false;
   }

   @Override
   public boolean isSingle() {
      return false;
   }

   @Override
   public boolean isSingleRequired() {
      return false;
   }

   @Override
   public boolean isSingleOptional() {
      return false;
   }

   /**
    * True here, where minimum and maximum are equal.
    */
   @Override
   public boolean isFixed() {
      return true;
   }

   @Override
   public boolean isVariable() {
      return false;
   }
}
