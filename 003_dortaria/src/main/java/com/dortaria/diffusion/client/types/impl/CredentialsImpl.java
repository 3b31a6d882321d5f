/*
 * Holds a credentials type and its raw byte payload as a value object, with equality and hashing
 * based on both. A shared NO_CREDENTIALS instance carries an empty array, and the password factory
 * encodes text as UTF-8 bytes, so the same password always yields equal credentials.
 */
package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;

import java.nio.charset.Charset;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Implementation of credentials.
 * 
 */
@Immutable
public final class CredentialsImpl implements Credentials {

    /** UTF8 charset */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** No credentials */
    public static final Credentials NO_CREDENTIALS = new CredentialsImpl(Type.NONE, new byte[0]);

    /**
     * Construct password credentials
     * 
     * @param password the password
     * @return the credentials object
     */
    public static Credentials createPasswordCredentials(String password) {
        // A null password throws NullPointerException from getBytes, and non-ASCII characters
        // become multi-byte sequences, so "é" gives two bytes.
        return new CredentialsImpl(Type.PLAIN_PASSWORD, password.getBytes(UTF8));
    }

    private final Type type;
    private final byte[] bytes;

    /**
     * Create credentials object
     * 
     * @param type the type of credentials
     * @param bytes the byte array
     */
    public CredentialsImpl(Type type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public byte[] toBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the type hash with the hash of the array contents, so two instances whose equal
        // bytes sit in distinct arrays hash alike, which matches equals.
        return prime * type.hashCode() + Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CredentialsImpl other = (CredentialsImpl) o;

        return type == other.type && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
