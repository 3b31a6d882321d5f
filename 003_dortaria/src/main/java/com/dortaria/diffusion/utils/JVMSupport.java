package com.dortaria.diffusion.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;

/**
 * Access to facilities whose names differ between JVMs.
 */
public final class JVMSupport {

    private JVMSupport() {
    }

    /**
     * @return a key manager factory for the key manager algorithm of this
     *         JVM
     * @throws NoSuchAlgorithmException if the JVM provides no such factory
     */
    public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
        return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }
}
