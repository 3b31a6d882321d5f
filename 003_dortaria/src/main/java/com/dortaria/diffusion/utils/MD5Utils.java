package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.logs.I18nUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Utils to produce the MD5 Hash.
 */
public final class MD5Utils {
    private static final Logger LOG = LoggerFactory.getLogger(MD5Utils.class);

    protected static final String MD5 = "MD5";

    /**
     * MessageDigest instances are used for specific algorithms and are NOT
     * thread safe.
     */
    public static final ThreadLocal<MessageDigest> DIGESTS = new ThreadLocal<MessageDigest>() {
        @Override
        protected MessageDigest initialValue() {
            MessageDigest digest = null;
            try {
                // If MD5 is unavailable, the warning is logged and this thread's digest is null.
                digest = MessageDigest.getInstance(MD5);
                digest.reset();
            } catch (final NoSuchAlgorithmException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("UTILS_ALGORITHM_NOT_FOUND"), MD5);
                }
            }

            return digest;
        }
    };

    private MD5Utils() {
    }

    /**
     * Hashes the string and hex encodes the result.
     *
     * @param text
     *            to hash
     * @return hash of text
     */
    public static String hash(final String text) {
        // One digest per thread, because MessageDigest is not thread safe. digest() resets it, so
        // each call hashes only the given text.
        final MessageDigest md = DIGESTS.get();

        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new AssertionError("Couldn't find UTF-8 encoding!", ex);
        }

        md.update(bytes, 0, bytes.length);
        final byte[] output = md.digest();
        // The 16-byte MD5 result becomes 32 hex characters.
        return new HexBinaryAdapter().marshal(output);
    }
}
