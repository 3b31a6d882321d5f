package com.dortaria.diffusion.client.content.metadata;

/**
 * A string field whose values are interpreted by a named handler. That name must already be
 * registered, or handler() throws IllegalArgumentException.
 */
public interface MCustomString extends MString {

   /**
    * The name of the handler whose value has been bound to a given field.
    * 
    * @return The named Handler for the value type.
    */
   public String getHandler();

   public interface Builder extends
            MString.AbstractBuilder<MCustomString, Builder> {

      /**
       * The handler type associated with this custom string node.
       * 
       * @param name
       * @return this
       * @throws IllegalArgumentException
       *            the handler is not registered with the implementation.
       */
      public Builder handler(String name)
               throws IllegalArgumentException;
   }
}
