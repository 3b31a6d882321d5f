package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import net.jcip.annotations.ThreadSafe;

/**
 * The default implementation of {@link SessionIdGenerator}.
 */
@ThreadSafe
public final class SessionIdGeneratorImpl implements SessionIdGenerator {
    /**
     * Shared between all threads.
     */
    private static final Random RANDOM = new Random();
    private final long server;
    private final AtomicLong next = new AtomicLong(0);

    /**
     * @param config {@link ServerConfig}
     */
    public SessionIdGeneratorImpl(ServerConfig config) {
        final CRC32 crc32 = new CRC32();
        crc32.update(CharsetUtils.stringToBytesUTF8(config.getServerName()));
        // The CRC32 of the server name fills the upper 32 bits and a random int fills the lower
        // 32, so restarts of a server with the same name still get different instance values.
        this.server = pair(crc32.getValue(), RANDOM.nextInt());
    }

    @Override
    public InternalSessionId next() {
        // getAndIncrement gives every caller a distinct sequence number starting at 0, without
        // locking.
        return new SessionIdImpl(server, next.getAndIncrement());
    }

     @Override
     public long getServerInstance() {
         return server;
     }

    /**
     * Combines the high and low values into one long, high value in the upper 32 bits.
     */
    private static long pair(long h, long l) {
        // The mask stops a negative low value from sign-extending over the high half; for example,
        // -1 becomes 0xFFFFFFFF rather than all 64 bits set.
        return (h << 32) + (l & 0xFFFFFFFFL);
    }
}
