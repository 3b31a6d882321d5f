/*
 * Leaf metadata node whose kind is reported as one of four field types.
 */
package com.dortaria.diffusion.client.content.metadata;

public interface MField extends MNode {
   
   public enum FieldType {
      STRING, INTEGER_STRING, DECIMAL_STRING, CUSTOM_STRING
   }

   public FieldType getFieldType();
}
