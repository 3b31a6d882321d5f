/*
 * Looks up HashMap entries by a region of a string without allocating the substring, reading
 * HashMap's table and nodes and String's backing array through Unsafe. A region's hash uses the
 * String.hashCode polynomial over the backing chars or bytes, picked per string from its coder,
 * then is spread as HashMap does and matched against the bucket by hash, length and regionMatches.
 * All field offsets are resolved once in the static initialiser. combineStringHashes lets callers
 * derive the hash of a joined region from its parts and pass it to getSubstring.
 */
package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link HashMap} subclass supporting queries on string substrings without doing substring object allocation for
 * constructing probes.
 */
final class SubstringMap<V> extends HashMap<String, V> {

    private static final long serialVersionUID = -7200166920028356335L;

    private static final long TABLE_OFFSET;
    private static final long NODE_HASH_OFFSET;
    private static final long NODE_KEY_OFFSET;
    private static final long NODE_VALUE_OFFSET;
    private static final long NODE_NEXT_OFFSET;

    private static final long STRING_VALUE_OFFSET;
    // -1 where String has no coder field
    private static final long STRING_CODER_OFFSET;
    /**
     * Coder value meaning one byte per character.
     */
    private static final byte STRING_LATIN1 = 0;

    // 0 where String has no coder field
    private static final int STRINGUTF16_HI_BYTE_SHIFT;
    private static final int STRINGUTF16_LO_BYTE_SHIFT;

    static {
        try {
            TABLE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(HashMap.class.getDeclaredField("table"));

            Class<?> NODE_CLASS = Class.forName("java.util.HashMap$Node");

            NODE_HASH_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(NODE_CLASS.getDeclaredField("hash"));
            NODE_KEY_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(NODE_CLASS.getDeclaredField("key"));
            NODE_VALUE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(NODE_CLASS.getDeclaredField("value"));
            NODE_NEXT_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(NODE_CLASS.getDeclaredField("next"));

            STRING_VALUE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(String.class.getDeclaredField("value"));

            // Defaults kept if the lookups below fail: an offset of -1 makes hasher choose char[]
            // hashing.
            long stringCoderOffset = -1L;
            int stringUtf16HiByteShift = 0;
            int stringUtf16LoByteShift = 0;

            try {
                stringCoderOffset = UnsafeAccess.UNSAFE.objectFieldOffset(String.class.getDeclaredField("coder"));

                Class<?> STRING_UTF_16_CLASS = Class.forName("java.lang.StringUTF16");

                Field HI_BYTE_SHIFT_FIELD = STRING_UTF_16_CLASS.getDeclaredField("HI_BYTE_SHIFT");
                // Reads the static int through its base and offset; the two shifts give the byte
                // order StringUTF16 uses for each char.
                stringUtf16HiByteShift = UnsafeAccess.UNSAFE.getInt(
                    UnsafeAccess.UNSAFE.staticFieldBase(HI_BYTE_SHIFT_FIELD),
                    UnsafeAccess.UNSAFE.staticFieldOffset(HI_BYTE_SHIFT_FIELD));

                Field LO_BYTE_SHIFT_FIELD = STRING_UTF_16_CLASS.getDeclaredField("LO_BYTE_SHIFT");
                stringUtf16LoByteShift = UnsafeAccess.UNSAFE.getInt(
                    UnsafeAccess.UNSAFE.staticFieldBase(LO_BYTE_SHIFT_FIELD),
                    UnsafeAccess.UNSAFE.staticFieldOffset(LO_BYTE_SHIFT_FIELD));

            }
            catch (ReflectiveOperationException e) {
                // No compact strings: fall back to char[] hashing
            }

            STRING_CODER_OFFSET = stringCoderOffset;
            STRINGUTF16_HI_BYTE_SHIFT = stringUtf16HiByteShift;
            STRINGUTF16_LO_BYTE_SHIFT = stringUtf16LoByteShift;
        }
        catch (ReflectiveOperationException | SecurityException e) {
            // Without HashMap's or String's internals no lookup can work, so class initialisation
            // fails.
            throw new AssertionError(e);
        }
    }

    SubstringMap() {
        super();
    }

    SubstringMap(Map<String, ? extends V> map) {
        super(map);
    }

    SubstringMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    V getSubstring(String string, int beginIndex, int endIndex) {

        // The table is null until the first insertion, so no entry can match.
        Object[] table = lpTable();

        if (table == null) {
            return null;
        }

        int length = endIndex - beginIndex;

        // For valid indices equal length means the region is the whole string, e.g. 0 to 3 in
        // "a/b", and plain get is used.
        if (length == string.length()) {
            return get(string);
        }
        else {
            // The region "ab" hashes to 31*97+98 = 3105, the same as "ab".hashCode().
            int basicHash = hasher(string).apply(string, beginIndex, endIndex);
            return getValue(table, basicHash, string, beginIndex, length);
        }
    }

    /**
     * substringHash must equal String.hashCode of the region, unspread, or the lookup misses.
     */
    V getSubstring(String string, int beginIndex, int endIndex, int substringHash) {

        Object[] table = lpTable();

        if (table == null) {
            return null;
        }

        int length = endIndex - beginIndex;

        if (length == string.length()) {
            return get(string);
        }
        else {
            return getValue(table, substringHash, string, beginIndex, length);
        }
    }

    private V getValue(Object[] table, int basicHash, String string, int offset, int length) {
        // Matches HashMap's own spreading so the hash equals the one stored in each node; for 3105
        // the high half is zero and it stays 3105.
        int hash = basicHash ^ (basicHash >>> 16);

        // The table length is a power of two, so masking picks the bucket: with 16 buckets, 3105 &
        // 15 = 1.
        for (Object node = table[(table.length - 1) & hash]; node != null; node = lpNodeNext(node)) {
            // The cheap hash and length checks run before the character comparison.
            if (lpNodeHash(node) == hash && lpNodeKey(node).length() == length &&
                lpNodeKey(node).regionMatches(0, string, offset, length)) {
                return lpNodeValue(node);
            }
        }

        return null;
    }

    private Object[] lpTable() {
        return (Object[]) UnsafeAccess.UNSAFE.getObject(this, TABLE_OFFSET);
    }

    private static int lpNodeHash(Object node) {
        return UnsafeAccess.UNSAFE.getInt(node, NODE_HASH_OFFSET);
    }

    private static String lpNodeKey(Object node) {
        return (String) UnsafeAccess.UNSAFE.getObject(node, NODE_KEY_OFFSET);
    }

    @SuppressWarnings("unchecked")
    private V lpNodeValue(Object node) {
        return (V) UnsafeAccess.UNSAFE.getObject(node, NODE_VALUE_OFFSET);
    }

    private static Object lpNodeNext(Object node) {
        return UnsafeAccess.UNSAFE.getObject(node, NODE_NEXT_OFFSET);
    }

    /**
     * Each (r << 5) - r multiplies by 31, so hash1 is shifted past length2 characters before hash2
     * is added: "a" (97) with "b" (length 1, 98) gives 97*31+98 = 3105, the hash of "ab".
     */
    static int combineStringHashes(int hash1, int length2, int hash2) {
        int r = hash1;
        for (int i = 0; i < length2; i++) {
            r = (r << 5) - r;
        }
        return r + hash2;
    }

    @FunctionalInterface
    interface Hasher {

        int apply(String string, int beginIndex, int endIndex);
    }

    /**
     * Chosen per string, since each string carries its own coder.
     */
    static Hasher hasher(String string) {

        if (STRING_CODER_OFFSET < 0) {
            return SubstringMap::java8HashRegion;
        }

        byte coder = lpStringCoder(string);

        if (coder == STRING_LATIN1) {
            return SubstringMap::latin1HashRegion;
        }
        else {
            return SubstringMap::utf16HashRegion;
        }
    }

    private static int java8HashRegion(String string, int start, int end) {
        char[] value = (char[]) lpStringValue(string);
        int h = 0;
        for (int i = start; i < end; i++) {
            // Same polynomial as String.hashCode, so results equal the hashes stored for map keys.
            h = 31 * h + value[i];
        }
        return h;
    }

    private static int latin1HashRegion(String string, int start, int end) {
        byte[] value = (byte[]) lpStringValue(string);
        int h = 0;
        for (int i = start; i < end; i++) {
            // Masking treats bytes as unsigned, so Latin-1 chars 128 to 255 do not turn negative.
            h = 31 * h + (value[i] & 0xFF);
        }
        return h;
    }

    private static int utf16HashRegion(String string, int start, int end) {
        byte[] value = (byte[]) lpStringValue(string);
        int h = 0;
        for (int i = start; i < end; i++) {
            h = 31 * h + utf16GetChar(value, i);
        }
        return h;
    }

    private static char utf16GetChar(byte[] value, int index) {
        // Two bytes per char: char index 3 reads bytes 6 and 7.
        int bi = index << 1;
        return (char) (
            ((value[bi] & 0xFF) << STRINGUTF16_HI_BYTE_SHIFT) | ((value[bi + 1] & 0xFF) << STRINGUTF16_LO_BYTE_SHIFT)
        );
    }

    private static Object lpStringValue(String s) {
        return UnsafeAccess.UNSAFE.getObject(s, STRING_VALUE_OFFSET);
    }

    private static byte lpStringCoder(String s) {
        return UnsafeAccess.UNSAFE.getByte(s, STRING_CODER_OFFSET);
    }

}
