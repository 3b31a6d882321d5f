/*
 * Builds a fixed set of startup paths from bootstrap properties. create first settles the home
 * directory, taken from the property or else from where this class was loaded. It then resolves
 * etc and ext against home, and the license and keystore files against etc. It fails with
 * IllegalArgumentException if home cannot be located or if either file is not a regular file. The
 * instance stores these results, and the getters just return them.
 */
package com.dortaria.diffusion.configuration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Immutable bootstrap configuration.
 */
public final class BootstrapConfigImpl implements BootstrapConfig {

    /**
     * Property keys read by create. Each one overrides the matching default name below.
     */
    public static final String DIFFUSION_HOME_PROP = "diffusion.home";
    public static final String DIFFUSION_CONFIG_PROP = "diffusion.config.dir";
    public static final String DIFFUSION_EXT_PROP = "diffusion.ext.dir";
    public static final String DIFFUSION_LICENSE_PROP = "diffusion.license.file";
    public static final String DIFFUSION_KEYSTORE_PROP = "diffusion.keystore.file";
    /**
     * Defaults for etc and ext are resolved against home. The license and keystore names are
     * resolved against etc.
     */
    private static final String DEFAULT_ETC_LOCATION = "etc";
    private static final String DEFAULT_EXT_LOCATION = "ext";
    private static final String DEFAULT_LICENSE_NAME = "license.lic";
    private static final String ALT_LICENSE_NAME = "licence.lic";
    private static final String DEFAULT_KEYSTORE_NAME = "licence.keystore";

    private final Path diffusionHome;
    private final Path licenseFile;
    private final Path etcDirectory;
    private final Path publicKeystore;
    private final Path extDirectory;
    private final Properties bootstrapProperties;

    /**
     * Create a bootstrap configuration from properties.
     * 
     * @param properties
     *            the bootstrap properties
     * @return the bootstrap configuration
     * @throws IllegalArgumentException
     *             thrown if the diffusion home directory or any of the required
     *             licence files can't be found
     */
    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    public static BootstrapConfig create(Properties properties) {
        final String homeDirectoryPropertyValue = properties.getProperty(DIFFUSION_HOME_PROP);
        final Path homeDirectory;
        if (homeDirectoryPropertyValue == null) {
            try {
                // With no home property, home is two levels above the class file's container. A
                // jar at /opt/d/lib/x.jar gives /opt/d/lib and then /opt/d. A classes folder at
                // /p/target/classes gives /p/target and then /p.
                homeDirectory = directoryOfJarContaining(BootstrapConfigImpl.class).getParent();
            } catch (ClassCastException | IOException | URISyntaxException e) {
                // ClassCastException comes from a resource URL that is neither a file URL nor a
                // jar connection. The IllegalArgumentException for a missing resource is not
                // caught here and passes straight through.
                throw new IllegalArgumentException("Could not determine Diffusion home directory. "
                        + "Please set the system property '" + DIFFUSION_HOME_PROP + "' ", e);
            }
        } else {
            try {
                // toRealPath needs the path to exist and resolves symlinks. A missing directory
                // therefore becomes IllegalArgumentException.
                homeDirectory = Paths.get(homeDirectoryPropertyValue).toRealPath();
            } catch (IOException ioe) {
                throw new IllegalArgumentException("Could not locate " + homeDirectoryPropertyValue
                        + ". Please set the system property '" + DIFFUSION_HOME_PROP + "',", ioe);
            }
        }
        // Path.resolve returns an absolute property value unchanged. With home /opt/d and no
        // property, this yields /opt/d/etc.
        final Path etcDirectory =
                homeDirectory.resolve(properties.getProperty(DIFFUSION_CONFIG_PROP, DEFAULT_ETC_LOCATION))
                        .toAbsolutePath();

        final Path license = resolveLicensePath(etcDirectory, properties);

        final Path publicKeystore = etcDirectory.resolve(
                properties.getProperty(DIFFUSION_KEYSTORE_PROP, DEFAULT_KEYSTORE_NAME))
                .toAbsolutePath();
        // A missing keystore or a directory in its place fails. Unlike the license, there is no
        // alternative name.
        if (!Files.isRegularFile(publicKeystore)) {
            throw new IllegalArgumentException("Could not find Diffusion licence keystore in '"
                    + publicKeystore
                    + "', please set the system property '" + DIFFUSION_KEYSTORE_PROP + "'.");
        }

        // The ext directory is not checked for existence.
        final Path extDirectory =
                homeDirectory.resolve(properties.getProperty(DIFFUSION_EXT_PROP, DEFAULT_EXT_LOCATION)).toAbsolutePath();

        // Arguments follow the constructor's order, which puts keystore before etc.
        return new BootstrapConfigImpl(
                homeDirectory,
                license,
                publicKeystore,
                etcDirectory,
                extDirectory,
                properties);
    }
    
    /**
     * Tries the default name and then the alternative name, returning the first regular file
     * found. On failure, the message reports the default path.
     */
    private static Path resolveLicensePath(Path etcDirectory, Properties properties) {
        Path defaultLicensePath = etcDirectory.resolve(
                properties.getProperty(DIFFUSION_LICENSE_PROP, DEFAULT_LICENSE_NAME))
                .toAbsolutePath();
        
        if (Files.isRegularFile(defaultLicensePath)) {
            return defaultLicensePath;
        }
        
        // If the license property is set, this resolves to the same path as the first attempt. The
        // alternative name only matters when the property is absent.
        Path altLicensePath = etcDirectory.resolve(
                properties.getProperty(DIFFUSION_LICENSE_PROP, ALT_LICENSE_NAME))
                .toAbsolutePath();
        
        if (Files.isRegularFile(altLicensePath)) {
            return altLicensePath;
        }
        
        throw new IllegalArgumentException(String.format(
            "Could not find Diffusion license file in '%s', please set the system property '%s'.",
            defaultLicensePath,
            DIFFUSION_LICENSE_PROP));
    }

    /**
     * Attempt to work out the path of the directory containing the jar file
     * (or the classes folder) containing the class handed in.
     */
    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    private static Path directoryOfJarContaining(Class<?> clazz)
        throws ClassCastException, IOException, URISyntaxException {
        // The URL scheme of the class's own resource shows whether it was loaded from a directory
        // or from a jar.
        final URL url = clazz.getResource(clazz.getSimpleName() + ".class");
        if (url == null) {
            throw new IllegalArgumentException("Could not determine Diffusion home directory. "
                    + "Please set the system property '" + DIFFUSION_HOME_PROP + "' ");
        }
        if ("file".equals(url.getProtocol())) {
            // Run from a classes folder, such as target/classes: it stands where the jar would.
            return Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        }
        // Any non-file scheme is treated as a jar. Other schemes fail this cast, and create turns
        // that into IllegalArgumentException.
        final JarURLConnection connection = (JarURLConnection) url.openConnection();
        final Path path = Paths.get(connection.getJarFile().getName());
        return path.getParent().toAbsolutePath();
    }

    /**
     * All parameters are Paths, so swapping keystore and etc would still compile. Callers must
     * keep this order.
     */
    private BootstrapConfigImpl(
            Path diffusionHome,
            Path licenseFile,
            Path publicKeystore,
            Path etcDirectory,
            Path extDirectory, Properties bootstrapProperties) {

        this.diffusionHome = diffusionHome;
        this.etcDirectory = etcDirectory;
        this.extDirectory = extDirectory;
        this.licenseFile = licenseFile;
        this.publicKeystore = publicKeystore;
        this.bootstrapProperties = bootstrapProperties;
    }

    @Override
    public Path getDiffusionHome() {
        return diffusionHome;
    }

    @Override
    public Path getLicenseFile() {
        return licenseFile;
    }

    @Override
    public Path getEtcDirectory() {
        return etcDirectory;
    }

    @Override
    public Path getExtDirectory() {
        return extDirectory;
    }

    @Override
    public Path getPublicKeystore() {
        return publicKeystore;
    }

    @Override
    public Properties getProperties() {
        // Returns the same Properties instance that was passed to create. Later changes made
        // through either reference are seen by both.
        return this.bootstrapProperties;
    }

    @Override
    public String toString() {
        // The properties are left out of the string. Only the resolved paths are shown.
        return String.format("%s[home=%s etc=%s ext=%s license=%s keystore=%s]",
                getClass().getSimpleName(),
                diffusionHome,
                etcDirectory,
                extDirectory,
                licenseFile,
                publicKeystore);
    }
}
