package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.session.impl.SessionIdGenerator;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe SessionID generator.
 */
@ThreadSafe
public final class SessionIDGeneratorImpl implements SessionIdGenerator {

    private static final Random RANDOM = new SecureRandom();
    private final long server;
    /**
     * Each thread's Generator takes a distinct high value from this counter. IDs from different
     * threads therefore never share a high half, and next() needs no locking.
     */
    private final AtomicInteger nextHigh = new AtomicInteger(0);
    private final ThreadLocal<Generator> generator = new ThreadLocal<Generator>() {
        @Override
        protected Generator initialValue() {
            return new Generator();
        }
    };

    /**
     * Construct a new SessionID generator for the specified partial server ID.
     * Include a CRC32 checksum of the provided server name along with some
     * random bits, so that each server is uniquely identified.
     *
     * @param config The server config.
     */
    public SessionIDGeneratorImpl(ServerConfig config) {
        final CRC32 crc32 = new CRC32();

        // Pass the bytes of the serverName through the crc object.
        crc32.update(config.getServerName().getBytes(Charset.forName("UTF-8")));

        // Combine the checksum (high bits) with random bits (low bits).
        server = (pair(crc32.getValue(), RANDOM.nextInt()));
    }

    @Override
    public SessionId next() {
        return generator.get().next();
    }

    @NotThreadSafe
    private final class Generator {
        /**
         * Each instance is confined to one thread through the ThreadLocal above.
         */
        private int high;
        private int nextLow;

        Generator() {
            high = nextHigh.getAndIncrement();
            nextLow = 0;
        }

        SessionId next() {
            final SessionId result = new SessionIdImpl(server, pair(high, nextLow));

            // nextLow runs from 0 through MAX_VALUE, MIN_VALUE and -1, then back to 0. After those
            // 2^32 IDs a fresh high is taken so that no (high, low) pair repeats.
            nextLow++;
            if (nextLow == 0) {
                high = nextHigh.getAndIncrement();
            }

            return result;
        }
    }

    /**
     * Combine two values into a long, high and low.
     *
     * @param h the high bits
     * @param l the low bits
     * @return the long
     */
    private static long pair(long h, long l) {
        // The mask stops a negative low value from sign-extending into the high half. pair(1, -1)
        // is 0x1FFFFFFFF; without the mask it would be 0xFFFFFFFF.
        return (h << 32) + (l & 0xFFFFFFFFL);
    }
}
