package com.dortaria.diffusion.http;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The keys a client sends in an old style (draft 76) WebSocket handshake:
 * two header keys, each a random number multiplied by a count of spaces and
 * written with those spaces and random other characters mixed in, and eight
 * random bytes sent after the headers.
 */
public final class WebSocketKeys {

    private static final long MAXIMUM_PRODUCT = 4294967295L;

    private static final Random RANDOM = new SecureRandom();

    private final String key1;
    private final String key2;
    private final byte[] key3;

    /**
     * Create a new set of random keys.
     */
    public WebSocketKeys() {
        key1 = createKey();
        key2 = createKey();
        key3 = new byte[8];
        RANDOM.nextBytes(key3);
    }

    /**
     * @return the value of the sec-websocket-key1 header
     */
    public String getKey1() {
        return key1;
    }

    /**
     * @return the value of the sec-websocket-key2 header
     */
    public String getKey2() {
        return key2;
    }

    /**
     * @return the eight bytes sent after the headers
     */
    public byte[] getKey3() {
        return key3.clone();
    }

    private static String createKey() {
        final int spaces = 1 + RANDOM.nextInt(12);
        final long number = (long) (RANDOM.nextDouble() * (MAXIMUM_PRODUCT / spaces));
        final StringBuilder key = new StringBuilder(Long.toString(number * spaces));

        // Characters U+0021 to U+002F and U+003A to U+007E, anywhere
        final int characters = 1 + RANDOM.nextInt(12);
        for (int i = 0; i < characters; i++) {
            char c = (char) (0x21 + RANDOM.nextInt(0x7e - 0x21 - 10 + 1));
            if (c > 0x2f) {
                c += 10;
            }
            key.insert(RANDOM.nextInt(key.length() + 1), c);
        }

        // Spaces, neither first nor last
        for (int i = 0; i < spaces; i++) {
            key.insert(1 + RANDOM.nextInt(key.length() - 1), ' ');
        }
        return key.toString();
    }
}
