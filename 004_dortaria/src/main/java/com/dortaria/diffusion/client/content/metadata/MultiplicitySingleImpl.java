/*
 * Multiplicity of exactly one required occurrence: minimum and maximum are both 1, so it reports
 * single, required, bounded and fixed, and never repeating or optional.
 */
package com.dortaria.diffusion.client.content.metadata;

final class MultiplicitySingleImpl implements MNode.Multiplicity {

   @Override
   public int minimum() {
      return 1;
   }

   @Override
   public int maximum() {
      return 1;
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
      return true;
   }

   @Override
   public boolean isSingleRequired() {
      return true;
   }

   /**
    * False here, as the minimum is 1 rather than 0.
    */
   @Override
   public boolean isSingleOptional() {
      return false;
   }

   @Override
   public boolean isFixed() {
      return true;
   }

   @Override
   public boolean isVariable() {
      return false;
   }
}
