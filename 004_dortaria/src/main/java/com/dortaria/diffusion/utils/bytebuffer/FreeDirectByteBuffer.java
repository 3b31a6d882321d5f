/*
 * Looks up, once at class load, a method named free declared on the runtime class of a direct
 * buffer and calls it on a one-byte probe buffer to prove it works. If the lookup, access or probe
 * call throws, a warning is logged and FREE stays null, which makes freeDirectBuffer do nothing
 * and leaves that memory to garbage collection.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Frees direct byte buffers through a reflectively obtained free() method, if available.
 */
@Immutable
final class FreeDirectByteBuffer {

    private static final Logger LOG = I18nLogger.getLogger(FreeDirectByteBuffer.class);
    private static final Method FREE;

    static {
        Method free = null;
        try {
            ByteBuffer direct = ByteBuffer.allocateDirect(1);
            // getDeclaredMethod searches only that exact class, not its superclasses.
            free = direct.getClass().getDeclaredMethod("free");
            free.setAccessible(true);
            free.invoke(direct);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("JDK_UNSUPPORTED_FEATURE", "Failed to call free() on a direct ByteBuffer.", e);
            free = null;
        }
        FREE = free;
    }

    private FreeDirectByteBuffer() {
    }

    /*package*/ static void freeDirectBuffer(ByteBuffer buffer) {
        if (null == FREE) {
            return;
        }

        if (buffer.isDirect()) {
            try {
                FREE.invoke(buffer);
            } catch (ReflectiveOperationException e) {
                // The same call already succeeded on the probe, so a reflective failure here is
                // treated as impossible.
                throw new AssertionError(e);
            }
        }
    }
}
