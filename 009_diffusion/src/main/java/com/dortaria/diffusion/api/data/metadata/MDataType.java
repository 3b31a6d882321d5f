package com.dortaria.diffusion.api.data.metadata;

/**
 * List of string field data type hints support for string field
 * parsing and rendering.
 */
public enum MDataType {
  /**
   * Simple string field.
   */
  STRING,

  /**
   * Integer string field.
   */
  INTEGER_STRING,

  /**
   * Decimal string field.
   */
  DECIMAL_STRING,

  /**
   * Custom string field.
   */
  CUSTOM_STRING
}
