/*
 * Multiplicity of zero or more occurrences with no upper bound, reported as repeating and variable
 * rather than fixed.
 */
package com.dortaria.diffusion.client.content.metadata;

final class MultiplicityUnboundedImpl implements MNode.Multiplicity {

   @Override
   public int minimum() {
      return 0;
   }

   @Override
   public int maximum() {
      // UNLIMITED is the constant inherited from Multiplicity and is paired with hasMaximum
      // returning false below.
      return UNLIMITED;
   }

   @Override
   public boolean hasMaximum() {
      return false;
   }

   @Override
   public boolean isRepeating() {
      return true;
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

   @Override
   public boolean isFixed() {
      return false;
   }

   @Override
   public boolean isVariable() {
      return true;
   }
}
