package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.io.Serializable;

/**
 * Interface for custom fields to customise parsing of string values
 * and to provide a default initial value.
 */
public interface CustomFieldHandler extends Serializable {
  /**
   * Return the initial default value for a field of this type.
   * @return  The initial default field value.
   */
  Object getInitialDefaultValue();

  /**
   * Parse a string value and return the appropriate object type.
   * @param aValue  A string value to parse into an object of the custom
   *                field type.
   *
   * @return  An object corresponding to the custom field type
   *
   * @exception APIException
   *    Thrown if there is a problem parsing the supplied string.
   */
  Object parse(Object aValue) throws APIException;

  /**
   * Test if a pair of values are equal.
   * @param aValue1   First value to test
   * @param aValue2   Second value to test
   *
   * @return <code>true</code> if the values are equal, <code>false</code>
   *         otherwise.
   */
  boolean areEqual(Object aValue1, Object aValue2);
}
