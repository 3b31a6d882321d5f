package com.dortaria.diffusion.configuration;

import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;

/**
 * Utility class for obfuscating the contents of a configuration file.
 */
public final class ConfigurationObfuscator {

    private static final String OBFUSCATE_PREFIX = "OB:";
    private static final int[] WELL_KNOWN_KEY = XXTEA.toKey(CharsetUtils.stringToASCII("OBFUSCATION_KEY_PLACEHOLDER"));
    private static final Encrypter ENCRYPTER = new XXTEA(WELL_KNOWN_KEY);

    private ConfigurationObfuscator() {
        // private constructor enforces utility class
    }

    /**
     * Deobfuscates the contents of a property value from 'OB:' prefixed base64
     * encoded encrypted data to a string value.
     *
     * @param maybeObfuscated an obfuscated value
     * @return plain text of the obfuscated value
     */
    public static String deobfuscate(String maybeObfuscated) {
        if (maybeObfuscated.startsWith(OBFUSCATE_PREFIX)) {
            String obfuscated = maybeObfuscated.substring(OBFUSCATE_PREFIX.length());
            return CharsetUtils.bytesUTF8ToString(ENCRYPTER.decrypt(Base64.decode(obfuscated)));
        }

        return maybeObfuscated;
    }

    /**
     * Obfuscates the plain text and prefixes with 'OB:'.
     *
     * @param plainText the plain text of the sensitive data
     * @return the obfuscated data
     */
    static String obfuscate(String plainText) {
        return OBFUSCATE_PREFIX + Base64.encode(ENCRYPTER.encrypt(CharsetUtils.stringToBytesUTF8(plainText)));
    }

    /**
     * Command line utility to obfuscate the input, printing each result on its
     * own line.
     *
     * @param args list of strings to obfuscate
     */
    public static void main(String... args) {
        for (String arg : args) {
            System.out.println(obfuscate(arg));
        }
    }
}
