/*
 * Builds a TLS SSLContext from a JKS keystore file, using one keystore and password for both the
 * key managers and the trust managers. Any failure, including a missing file, reaches the caller
 * as a DiffusionException.
 */
package com.dortaria.diffusion.io.ssl;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.utils.JVMSupport;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SSLUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SSLUtils.class);

    /**
     * Private constructor for utility class
     */
    private SSLUtils() {
    }

    public static SSLContext loadSSLContext(final String keystoreFileName, final String keystorePassword) throws DiffusionException {
        FileInputStream keyStoreInputStream = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("JKS");

            final File keystoreFile = new File(keystoreFileName);
            // This DiffusionException is itself caught below and rewrapped, so callers see it as
            // the cause of "Unable to load SSL Context".
            if (!keystoreFile.exists()) {
                throw new DiffusionException("Keystore File " + keystoreFile.getCanonicalPath() + " does not exist");
            }
            // A null password throws here and is wrapped the same way.
            final char[] keystorePasswordChars = keystorePassword.toCharArray();
            keyStoreInputStream = new FileInputStream(keystoreFile);
            keyStore.load(keyStoreInputStream, keystorePasswordChars);
            // Closed straight after loading so the file is not held open; the catch closes it
            // again on failure paths.
            IOUtils.close(keyStoreInputStream);
            LOG.info(I18nUtils.getText("IO_SSL_KEYSTORE_LOADED"), keystoreFile.getCanonicalPath());
            final SSLContext context = SSLContext.getInstance("TLS");

            final KeyManagerFactory keyManagerFactory = JVMSupport.getKeyManagerFactory();
            keyManagerFactory.init(keyStore, keystorePasswordChars);
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The keystore doubles as the trust store, so peers are trusted only through
            // certificates it holds.
            trustManagerFactory.init(keyStore);
            // A null SecureRandom makes the context use the default source.
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            return context;

        } catch (Throwable ex) {
            IOUtils.close(keyStoreInputStream);
            throw new DiffusionException("Unable to load SSL Context", ex);
        }

    }
}
