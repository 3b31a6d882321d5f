package com.dortaria.diffusion.client.content.metadata;

/**
 * Unchecked, so builders and factories can declare it without forcing callers to catch it.
 */
public class MetadataViolationException extends RuntimeException {

   /**
    * A fixed serial version keeps serialized instances compatible when the class is recompiled.
    */
   private static final long serialVersionUID = 8606848050328929825L;

   /**
    * MetadataViolationException constructor.
    * 
    * "Indicates a constraint of the metadata rules have been violated."
    * 
    * @param message the exception message.
    */
   public MetadataViolationException(String message) {
      super(message);
   }
}
