package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link PBProtoCache} that uses {@link ConcurrentHashMap}
 * to cache the {@link Descriptors.FileDescriptor}s for reuse.
 */
@ThreadSafe
public final class PBProtoCacheImpl implements PBProtoCache {
  
  private final ClassLoader classLoader;
  
  /**
   * File descriptors keyed by proto class name.
   */
  private final Map<String, Descriptors.FileDescriptor> theFileDescriptors = new ConcurrentHashMap<>();
  
  /**
   * @param theClassLoader The class loader to use.
   */
  public PBProtoCacheImpl(final ClassLoader theClassLoader) {
    classLoader = theClassLoader;
  }
  
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("null")
  @Override
  public Descriptors.Descriptor getMessageDescriptor(final String thePBProtoClassName, final String theMessageName) {
    final Descriptors.FileDescriptor fileDescriptor = getFileDescriptor(thePBProtoClassName);
    // findMessageTypeByName matches top-level message types of the file only, not nested ones.
    final Descriptors.Descriptor value = fileDescriptor.findMessageTypeByName(theMessageName);
    if (value == null) {
      throw new IllegalArgumentException("Protocol Buffer proto class " + thePBProtoClassName + " (" + fileDescriptor.getName() + ")"
          + " does not define a message type of '" + theMessageName + "'");
    }
    return value;
  }

  /**
   * Get then put is not atomic: two threads missing the same name may both load, and the later put
   * is kept. A failed load throws before put, so failures are never cached.
   */
  private Descriptors.FileDescriptor getFileDescriptor(final String thePBProtoClassName) {
    Descriptors.FileDescriptor value = theFileDescriptors.get(thePBProtoClassName);
    if (value != null) {
      return value;
    }
    else {
      value = loadFileDescriptor(thePBProtoClassName);
      theFileDescriptors.put(thePBProtoClassName, value);
      return value;
    }
  }

  /**
   * @param thePBProtoClassName The name of the Protocol Buffer class (names in the style of {@link Class#getName()}),
   *          e.g. <code>com.company.project.RootMessage$PriceUpdate</code>.
   * @return The file descriptor returned by the class's <code>getDescriptor()</code> method, never <code>null</code>.
   * @throws IllegalArgumentException If an issue arises loading the class or obtaining its file descriptor.
   */
  @SuppressWarnings("boxing")
  private Descriptors.FileDescriptor loadFileDescriptor(final String thePBProtoClassName) {
    final Descriptors.FileDescriptor value;
    try {
      // Passing true runs the class's static initialisers, and the name resolves through the given
      // loader, not the caller's.
      final Class<?> aProtoClass = Class.forName(thePBProtoClassName, true, classLoader);
      // getMethod finds only public methods; invoke with a null target requires getDescriptor to
      // be static.
      final Method getDescriptor = aProtoClass.getMethod("getDescriptor" , (Class<?>[]) null);
      value = (Descriptors.FileDescriptor) getDescriptor.invoke(null, (Object[]) null);
    }
    catch (final Exception cause) {
      throw new IllegalArgumentException("Proto " + thePBProtoClassName + "'getDescriptor' failure", cause);
    }
    if (value == null) {
      throw new IllegalArgumentException(thePBProtoClassName + ".getDescriptor() returned null");
    }
    return value;
  }
  
}
