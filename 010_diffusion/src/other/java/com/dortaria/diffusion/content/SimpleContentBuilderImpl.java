/*
 * Accumulates bytes over successive put calls into one array. build wraps that array in a
 * ContentImpl, and reset discards it.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.util.Objects;

/**
 * Implementation of simple content builder
 */
final class SimpleContentBuilderImpl implements SimpleContentBuilder {

  /**
   * The bytes
   */
  private byte[] theBytes = null;
  
  @Override
  public Content build() {
    // A put with a zero-length array still makes theBytes non-null, so build returns a new
    // ContentImpl rather than EMPTY_CONTENT.
    return theBytes == null ? ContentImpl.EMPTY_CONTENT : new ContentImpl(theBytes);
  }

  @Override
  public SimpleContentBuilder put(byte[] bytes) {
    Objects.requireNonNull(bytes, "bytes is null");
    if (theBytes == null) {
      // Just assign byte array to internal array
      theBytes = bytes;
    }
    else {
      // Append new bytes to internal array
      byte[] copy = new byte[theBytes.length + bytes.length];
      // Example: 3 held bytes plus 2 new ones give a 5-byte array, with the old bytes at 0..2 and
      // the new at 3..4.
      System.arraycopy(theBytes, 0, copy, 0, theBytes.length);
      System.arraycopy(bytes, 0, copy, theBytes.length, bytes.length);
      theBytes = copy;
    }
    return this;
  }

  @Override
  public SimpleContentBuilder putString(Object data) {
    // The object's toString text is encoded as UTF-8 and appended like any other bytes.
    return put(CharsetUtils.stringToBytesUTF8(Objects.requireNonNull(data, "data is null").toString()));
  }

  @Override
  public SimpleContentBuilder reset() {
    theBytes = null;
    return this;
  }
}
