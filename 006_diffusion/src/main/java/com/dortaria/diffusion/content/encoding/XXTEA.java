package com.dortaria.diffusion.content.encoding;

import java.util.Arrays;

/**
 * An implementation of the Corrected Block TEA (XXTEA) encryption algorithm.
 *
 */
public final class XXTEA implements Encrypter {

    private static final int DELTA = 0x9e3779b9;
    private static final int[] DEFAULT_KEY = {0, 0, 0, 0};

    private final int[] key;

    /** Create an <code>Encrypter</code> using the default key. */
    public XXTEA() {
        this(DEFAULT_KEY);
    }

    /**
     * Create an <code>Encrypter</code> for the key.
     * The key must consist of 4 32-bit ints.
     *
     * @param key The encryption key
     */
    public XXTEA(final int [] key) {
        if (key.length != 4) {
            throw new IllegalArgumentException(
                "Invalid key length " + key.length);
        }
        this.key = Arrays.copyOf(key, key.length);
    }

    /**
     * Convert an array of bytes to an array of ints for use as a key.
     * The bytes are padded or truncated to 16 bytes and read little endian.
     *
     * @param key The key as an array of bytes
     *
     * @return The key as an array of 4 32-bit ints
     */
    public static int[] toKey(final byte [] key) {
        int[] rv = new int[4];
        // Pad or truncate to 16 bytes
        littleEndianBytesToInts(Arrays.copyOf(key,  16), rv);
        return rv;
    }

    @Override
    public byte [] encrypt(final byte [] plainText) {
        // Calculate the number of complete ints needed for the plain text
        // and add one to store the length of the plain
        if (plainText.length == 0) {
            return plainText;
        }
        int n = (plainText.length + 3) >> 2;
        int[] ints = new int[n + 1];
        // Convert the bytes to ints
        littleEndianBytesToInts(plainText, ints);
        // Store the length of the plain text
        ints[ints.length - 1] = plainText.length;

        encryptInPlace(ints);

        byte [] cipherText = new byte[ints.length * 4];
        intsToLittleEndianBytes(ints, cipherText);
        return cipherText;
    }

    private void encryptInPlace(final int[] ints) {
        final int n = ints.length;
        int rounds = 6 + 52 / n;
        int sum = 0;
        int z = ints[n - 1];
        do {
            sum += DELTA;
            final int e = (sum >> 2) & 3;
            int p;
            for(p = 0; p < n - 1; p++) {
                final int y = ints[p + 1];
                z = ints[p] += mx(z, y, sum, p, e);
            }
            final int y = ints[0];
            z = ints[n - 1] += mx(z, y, sum, p, e);
        } while (--rounds > 0);
    }

    @Override
    public byte [] decrypt(final byte [] cipherText) {
        if (cipherText.length == 0) {
            return cipherText;
        }
        // The cipher text must be a multiple of 4 bytes
        if ((cipherText.length & 3) != 0) {
            throw new IllegalArgumentException("Ciphertext corrupted");
        }
        final int[] ints = new int[cipherText.length >> 2];
        littleEndianBytesToInts(cipherText, ints);
        decryptInPlace(ints);
        int length = ints[ints.length - 1];
        int n = (length + 3) & ~3;
        // The decrypted length and the number of whole ints must match
        if ((n >> 2) != ints.length - 1) {
            throw new IllegalArgumentException("Ciphertext corrupted");
        }
        final byte[] plainText = new byte[length];
        intsToLittleEndianBytes(ints, plainText);
        return plainText;
    }

    private void decryptInPlace(final int [] ints) {
        final int n = ints.length;
        int rounds = 6 + 52 / n;
        int sum = rounds * DELTA;
        int y = ints[0];
        do {
            final int e = (sum >> 2) & 3;
            int p;
            for(p = n - 1; p > 0; p--) {
                final int z = ints[p - 1];
                y = ints[p] -= mx(z, y, sum, p, e);
            }

            final int z = ints[n - 1];
            y = ints[0] -= mx(z, y, sum, p, e);
            sum -= DELTA;
        } while (--rounds > 0);
    }

    private int mx(final int z, final int y, final int sum, final int p,
            final int e) {
        final int left = (z >>> 5 ^ y << 2);
        final int right = (y >>> 3 ^ z << 4);
        final int sumTerm = (sum ^ y);
        final int keyTerm = (key[p & 3 ^ e] ^ z);
        return left + right ^ sumTerm + keyTerm;
    }

    private static int byteToInt(final byte [] bytes, final int n) {
        return bytes[n] & 0xff;
    }

    private static void littleEndianBytesToInts(
            final byte[] bytes, final int[] ints) {
        final int limit = bytes.length & ~3;
        for(int i = 0; i < limit; i += 4) {
            ints[i >> 2] =
                    (byteToInt(bytes, i))
                    | (byteToInt(bytes, i + 1) << 8)
                    | (byteToInt(bytes, i + 2) << 16)
                    | (byteToInt(bytes, i + 3) << 24);
        }
        switch (bytes.length - limit) {
            case 1:
                ints[limit >> 2] = byteToInt(bytes, limit);
                break;
            case 2:
                ints[limit >> 2] =
                        (byteToInt(bytes, limit))
                        | (byteToInt(bytes, limit + 1) << 8);
                break;
            case 3:
                ints[limit >> 2] =
                        (byteToInt(bytes, limit))
                        | (byteToInt(bytes, limit + 1) << 8)
                        | (byteToInt(bytes, limit + 2) << 16);
                break;
            default:
                break;
        }
    }

    private void intsToLittleEndianBytes(
            final int[] ints, final byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            final int z = ints[i >> 2];
            final int shift = (i & 3) << 3;
            bytes[i] = (byte) (z >> shift);
        }
    }

}
