package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.InvalidCborException;

/**
 * A path element. An element can be static, e.g. "foo", or it can be a JSON pointer.(e.g. "&lt;/foo&gt;").
 *
 */
public interface PathElement {

  /**
   * Whether or not this element is static. JSON pointers are non-static,
   * anything else is "static".
   *
   * @return whether this is a static element
   */
  boolean isStatic();

  /**
   * Returns the text of this element against a sample.
   *
   * @param cursor the cursor
   * @return the element matching this path element in the given sample.
   * @throws InvalidCborException if the CBOR is unreadable
   */
  String get(CborIndex.Cursor cursor) throws InvalidCborException;

}
