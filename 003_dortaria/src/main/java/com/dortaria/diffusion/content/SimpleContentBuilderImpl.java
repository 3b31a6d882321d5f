/*
 * Accumulates raw bytes, each put appending to those already held, and wraps them in Content on
 * build; with nothing put, the Content gets null bytes.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

/**
 * Implementation of the builder of Content object for simple format (just a
 * blob of bytes)
 */
final class SimpleContentBuilderImpl extends
    AbstractContentBuilder<SimpleContentBuilder> implements
    SimpleContentBuilder {

  /**
   * The bytes for building Content
   */
  private byte[] theBytes = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public Content build() {
    return new ContentImpl(theBytes, getEncoding());
  }

  @Override
  public SimpleContentBuilder put(byte[] aBytes)
      throws IllegalArgumentException {
    if (aBytes == null) {
      throw new IllegalArgumentException("Null bytes");
    } else if (theBytes == null) {
      // The first array is stored as given, not copied, so changes the caller makes to it before
      // build show in the content; later puts allocate a joined array.
      theBytes = aBytes;
    } else {
      byte[] theTmp = new byte[theBytes.length + aBytes.length];
      System.arraycopy(theBytes, 0, theTmp, 0, theBytes.length);
      System.arraycopy(aBytes, 0, theTmp, theBytes.length, aBytes.length);
      theBytes = theTmp;
    }
    return this;
  }

  @Override
  public SimpleContentBuilder putString(Object aData)
      throws IllegalArgumentException {
    if (aData == null) {
      throw new IllegalArgumentException("Null data");
    } else {
      // Text is always encoded as UTF-8.
      return put(aData.toString().getBytes(UTF8Utils.UTF8_CHARSET));
    }
  }

  @Override
  public SimpleContentBuilder reset() {
    super.reset();
    theBytes = null;
    return this;
  }

  @Override
  SimpleContentBuilder thisBuilder() {
    return this;
  }
}
