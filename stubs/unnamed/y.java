/*
 * Stand-in for the class unnamed.y, which no part holds: it would decode strings hidden in the
 * code (the key passwords of licence.DiffusionCipherParam and DiffusionPublicKeyStoreParam).
 * It decodes nothing: toString gives an empty string, so the licence check those passwords
 * serve fails as without a licence.
 */
package unnamed;

/**
 * A hidden string that is not decoded.
 */
public final class y {

    /**
     * @param encoded the encoded string, which is not decoded
     */
    public y(long[] encoded) {
    }

    /**
     * @return an empty string: nothing is decoded
     */
    @Override
    public String toString() {
        return "";
    }
}
