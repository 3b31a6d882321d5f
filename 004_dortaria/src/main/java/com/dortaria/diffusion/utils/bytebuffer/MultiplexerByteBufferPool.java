package com.dortaria.diffusion.utils.bytebuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Byte buffer pool configured for a multiplexer.
 */
@NotThreadSafe
public final class MultiplexerByteBufferPool extends ByteBufferPoolImpl {

    public MultiplexerByteBufferPool() {
        // Uses the defaults of no pre-allocation and unlimited buffers per slot; only the name
        // differs.
        super(BUFFER_POOL_DEFAULTS.name("MultiplexerBufferPool"));
    }
}
