package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * Supplies a constant buffer, made once by {@link #initialiseBuffer()}.
 * Each call of {@link #get()} returns a read-only view of its own, so that
 * readers do not share a position.
 */
@ThreadSafe
public abstract class ConstantByteBufferSupplier implements Supplier<ByteBuffer> {

    private volatile ByteBuffer theBuffer;

    /**
     * @return the constant content, ready to be read
     */
    protected abstract ByteBuffer initialiseBuffer();

    @Override
    public final ByteBuffer get() {
        ByteBuffer buffer = theBuffer;
        if (buffer == null) {
            synchronized (this) {
                buffer = theBuffer;
                if (buffer == null) {
                    buffer = initialiseBuffer().asReadOnlyBuffer();
                    theBuffer = buffer;
                }
            }
        }
        return buffer.duplicate();
    }
}
