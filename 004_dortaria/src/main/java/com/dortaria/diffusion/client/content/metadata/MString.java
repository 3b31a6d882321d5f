/*
 * String field metadata with a default value and a flag for allowing empty values; the generic
 * builder lets the integer and custom string builders share those setters.
 */
package com.dortaria.diffusion.client.content.metadata;

public interface MString extends MField {

   public interface AbstractBuilder<T, B> extends MNode.Builder<T, B> {

      public B defaultValue(String value) throws IllegalArgumentException;

      public B allowsEmpty(boolean value);
   }

   public interface Builder extends AbstractBuilder<MString, Builder> {

   }

   public String getDefaultValue();

   public boolean allowsEmpty();

}
