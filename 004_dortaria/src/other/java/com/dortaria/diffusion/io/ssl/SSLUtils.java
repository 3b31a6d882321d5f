package com.dortaria.diffusion.io.ssl;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.JVMSupport;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

/**
 * SSL helper for loading keystores and initialising {@link javax.net.ssl.SSLContext}s.
 *
 */
public final class SSLUtils {
    private static final Logger LOG = I18nLogger.getLogger(SSLUtils.class);

    private SSLUtils() { }

    /**
     * Load the SSL Context using the specified keystore file and password.
     *
     * @param keystoreFileName the keystore file name.
     * @param keystorePassword the keystore password.
     * @return the SSLContext.
     * @throws DiffusionException if the given file does not exist
     * or the keystore or password is not valid {@link KeyStore} or password.
     */
    public static SSLContext loadSSLContext(String keystoreFileName, String keystorePassword)
    throws DiffusionException {
        FileInputStream keyStoreInputStream = null;
        try {
            // The file must be in JKS format; other keystore types fail during load.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            File keystoreFile = new File(keystoreFileName);
            // Checked first so a missing file gives a message naming the full path; the catch
            // below still wraps this exception.
            if (!keystoreFile.exists()) {
                throw new DiffusionException("Keystore File " + keystoreFile.getCanonicalPath() + " does not exist");
            }
            // A null password throws here and is reported as a DiffusionException by the catch
            // below.
            char[] keystorePasswordChars = keystorePassword.toCharArray();
            keyStoreInputStream = new FileInputStream(keystoreFile);
            keyStore.load(keyStoreInputStream, keystorePasswordChars);
            // Closed as soon as loading succeeds; the catch block closes it if loading fails.
            IOUtils.closeQuietly(keyStoreInputStream);
            if (LOG.isInfoEnabled()) {
                LOG.info("IO_SSL_KEYSTORE_LOADED", keystoreFile.getCanonicalPath());
            }
            final SSLContext context = SSLContext.getInstance("TLS");
            final KeyManagerFactory keyManagerFactory = JVMSupport.getKeyManagerFactory();
            // The keystore password also unlocks the private keys, so a key protected by a
            // different password fails here.
            keyManagerFactory.init(keyStore, keystorePasswordChars);

            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore serves as the trust store, so only certificates it holds are
            // trusted for peers.
            trustManagerFactory.init(keyStore);
            // A null SecureRandom selects the default source of randomness.
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return context;
        } catch (Exception ex) {
            IOUtils.closeQuietly(keyStoreInputStream);
            throw new DiffusionException("Unable to load SSL Context", ex);
        }
    }
}
