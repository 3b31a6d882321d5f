package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Class capable of destructively freeing direct buffers.
 * <P>
 * {@link ByteBuffer}s can be direct &mdash; that is allocated outside the main
 * Java arena. Freeing them deterministically requires scrupulous understanding
 * of the program flow to make sure never to access the direct buffer contents
 * after free.
 * </P><P>
 * Here we attempt to find {@code invokeCleaner} on the unsafe instance and
 * invoke it when required; if it cannot be found, freeing does nothing.
 * </P>
 */
@Immutable
final class FreeDirectByteBuffer {
  private static final Logger LOG = I18nLogger.getLogger(FreeDirectByteBuffer.class);

  private static final Consumer<ByteBuffer> FREE;
  private static final Method CLEAN_METHOD;

  static {
    // look up the cleaner method once, then free a buffer straight away
    // so that the chosen path is exercised at class initialisation.
    ByteBuffer direct = ByteBuffer.allocateDirect(1);
    Method clean = null;
    Consumer<ByteBuffer> free;
    try {
      // Looked up once reflectively on the Unsafe instance's class. If it is absent, freeing falls
      // back to a no-op.
      clean = UnsafeAccess.UNSAFE.getClass().getDeclaredMethod("invokeCleaner", ByteBuffer.class);
      free = FreeDirectByteBuffer::invokeCleaner;
    }
    catch (ReflectiveOperationException | SecurityException e) {
      LOG.warn("JDK_UNSUPPORTED_FEATURE", "Failed to find sun.misc.Unsafe.invokeCleaner", e);
      // With the no-op, direct memory is reclaimed only when the buffer is garbage collected.
      free = (ignored -> {});
    }
    CLEAN_METHOD = clean;
    FREE = free;
    // Any failure here surfaces as ExceptionInInitializerError, leaving the class unusable.
    freeDirectBuffer(direct);
  }

  private FreeDirectByteBuffer() {
  }

  /**
   * Attempt to free the memory that backs a direct {@link ByteBuffer}.
   *
   * @param buffer direct buffer to free.
   */
  static void freeDirectBuffer(final ByteBuffer buffer) {
    // After this call the buffer's memory must never be accessed.
    FREE.accept(buffer);
  }

  private static void invokeCleaner(final ByteBuffer buffer) {
    try {
      CLEAN_METHOD.invoke(UnsafeAccess.UNSAFE, buffer);
    }
    catch (IllegalAccessException | SecurityException e) {
      LOG.warn("JDK_UNSUPPORTED_FEATURE", "Failed to clean DirectByteBuffer", e);
    }
    catch (InvocationTargetException e) {
      // Unwraps the cleaner's own exception, such as IllegalArgumentException for a sliced or
      // duplicated buffer.
      throw (RuntimeException) e.getCause();
    }
  }
}
