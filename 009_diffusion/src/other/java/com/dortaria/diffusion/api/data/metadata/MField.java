package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

/**
 * M-field object.
 */
public interface MField extends MNode {
  /**
   * Returns the data type hint for the M-Field.
   * @return The data type hint for the M-Field.
   */
  MDataType getDataType();

  /**
   * Sets the default value for the M-Field.
   * @param aDefaultValue   The default value for the M-Field.
   * @exception APIException   Thrown if the given default
   *                           value is invalid for the field's
   *                           data type hint.
   */
  void setDefaultValue(Object aDefaultValue)
      throws APIException;

  /**
   * Returns the default value for the M-Field.
   * @return  The default field value.
   */
  Object getDefaultValue();

  /**
   * Sets the scale for numerical fields.
   * @param aScale   The scale for the M-Field.
   */
  void setScale(int aScale);

  /**
   * Returns the scale for numerical fields to represent
   * the decimal place for non-integer values.
   * @return  The field scale.
   */
  int getScale();
}
