/*
 * Reads product build metadata from a JAR manifest once, in the constructor, and serves it through
 * read-only getters. It first tries the manifest of the JAR holding this class, then scans the
 * class loader's manifests for one titled "Diffusion", and finally falls back to an empty
 * manifest. Any attribute that is absent becomes "?".
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.manifest.ProductManifest;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
final class ProductManifestImpl implements ProductManifest {

    private static final Logger LOG = LoggerFactory.getLogger(ProductManifestImpl.class);

    private final String buildDate;
    private final String productName;
    private final String releaseString;
    private final String codeName;
    private final String changelist;

    ProductManifestImpl() {
        this(ProductManifestImpl.class.getClassLoader());
    }

    ProductManifestImpl(ClassLoader classLoader) {
        // Optional.orElse evaluates its argument eagerly, so the class-loader scan and the empty
        // Manifest are always built, even when this class's own JAR supplies a manifest.
        Manifest manifest = manifestFromClass(getClass())
            .orElse(manifestFromClassLoader(classLoader, mf -> "Diffusion".equals(mf.getMainAttributes().getValue("Title")))
            .orElse(new Manifest()));

        Attributes mainAttributes = manifest.getMainAttributes();

        buildDate = attributeOrDefault(mainAttributes, "Built-On", "?");
        productName = attributeOrDefault(mainAttributes, "Title", "?");
        codeName = attributeOrDefault(mainAttributes, "Codename", "?");

        // Splits at the last dash: "6.2.1-12345" gives release "6.2.1" and changelist "12345",
        // while "1.0-rc-7" gives "1.0-rc" and "7". The default "?-?" yields "?" for both. A value
        // with no dash is kept whole as the release.
        String version = attributeOrDefault(mainAttributes, "Implementation-Version", "?-?");
        int lastDash = version.lastIndexOf('-');

        if (lastDash >= 0) {
            releaseString = version.substring(0, lastDash);
            changelist = version.substring(lastDash + 1);
        } else {
            releaseString = version;
            changelist = "?";
        }

    }

    private static String attributeOrDefault(Attributes attribute, String key, String defaultValue) {
        return Optional.ofNullable(attribute.getValue(key)).orElse(defaultValue);
    }

    private static Optional<Manifest> manifestFromClass(Class<?> clazz) {

        // Wraps the code-source location in a jar: URL ending in "!/" to reach the archive's root.
        // Any IOException from opening or reading it yields empty, so the caller moves on to the
        // class-loader search.
        URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
        try {

            URL url = new URL("jar:" + location.toExternalForm() + "!/");
            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();

            // A jar without a manifest yields null here
            Manifest manifest = jarConnection.getManifest();
            return Optional.ofNullable(manifest);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static Optional<Manifest> manifestFromClassLoader(ClassLoader classLoader, Predicate<Manifest> wanted) {

        URLClassLoader cl;

        try {
            // A loader of another type yields empty. A null loader passes the cast and is then
            // skipped by the null check below.
            cl = (URLClassLoader) classLoader;
        } catch (ClassCastException e) {
            LOG.debug("Classloader {} is not a URLClassLoader", classLoader);
            return Optional.empty();
        }

        if (cl != null) {
            Enumeration<URL> urls;
            try {
                urls = cl.findResources("META-INF/MANIFEST.MF");
            } catch (IOException e) {
                LOG.debug("Classloader {} failed to load manifests", classLoader, e);
                // A failure to list the resources escapes the constructor as an AssertionError.
                throw new AssertionError(e);
            }
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try {
                    URLConnection urlConn = url.openConnection();
                    // Caching is switched off so that each manifest is read fresh from its own
                    // URL.
                    urlConn.setUseCaches(false);
                    try (InputStream in = urlConn.getInputStream()) {
                        Manifest mf = new Manifest(in);
                        // The first manifest that passes the predicate wins. Unreadable manifests
                        // are logged at debug level and skipped.
                        if (wanted.test(mf)) {
                            return Optional.of(mf);
                        }
                    }
                } catch (IOException e) {
                    LOG.debug("Bad manifest at {}", url, e);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public String getBuildDate() {
        return buildDate;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getReleaseString() {
        return releaseString;
    }

    @Override
    public String getCodeName() {
        return codeName;
    }

    @Override
    public String getChangeList() {
        return changelist;
    }

}
