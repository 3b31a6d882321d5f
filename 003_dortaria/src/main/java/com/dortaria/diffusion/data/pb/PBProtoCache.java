package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors;

/**
 * A cache of Protocol Buffer {@link Descriptors.Descriptor}s, referenced by name.
 */
public interface PBProtoCache {

  /**
   * @param thePBProtoClassName The name of the Protocol Buffer class (names in the style of {@link Class#getName()}),
   *          e.g. <code>com.company.project.RootMessage$PriceUpdate</code>.
   * @param theMessageName The message type name to look up within the specified proto,
   *          e.g. <code>PriceUpdate</code>.
   * @return The descriptor, never <code>null</code>, which is guaranteed to be a message
   *         descriptor because it has been found within a <code>.proto</code> file descriptor.
   * @throws IllegalArgumentException If an issue arises creating the file and/or message descriptors from the
   *           Protocol Buffer class.
   */
  Descriptors.Descriptor getMessageDescriptor(final String thePBProtoClassName, final String theMessageName) throws IllegalArgumentException;
}
