package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.License3JImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

/**
 * Loads, verifies and installs the server licence.
 */
public final class LicenceLoaderImpl implements LicenceLoader {

    /**
     * The logger.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(LicenceLoaderImpl.class);

    /**
     * The public key used to verify licence signatures (placeholder).
     */
    public static final byte[] PUBLIC_KEY = new byte[] {
            0,
    };

    public static final String LICENCE_START_TEXT = "---BEGIN LICENCE---";

    /**
     * The product manifest.
     */
    private final ProductManifest manifest;

    /**
     * The current licence.
     */
    private volatile LicenceDetails licence;

    /**
     * A pointer to licence file.
     */
    private final File licenceFile;

    /**
     * A timestamp on licence file.
     */
    private volatile long lastModified;

    /**
     * Constructor.
     *
     * @param config BootstrapConfig object
     * @param manifest product manifest
     */
    public LicenceLoaderImpl(
            final BootstrapConfig config,
            final ProductManifest manifest
    ) {
        this.manifest = manifest;

        licenceFile = config.getLicenseFile().toFile();
        lastModified = licenceFile.lastModified();

        loadLicenceFile();
    }

    /**
     * Creates and installs a new {@link LicenceImpl} from the licence file.
     */
    private void loadLicenceFile() {
        install(new LicenceImpl(loadAndVerifyLicense(licenceFile)));
    }

    /**
     * The final installation of the {@link LicenceImpl} into this instance.
     *
     * @param licence {@link LicenceImpl}
     */
    private void install(final LicenceImpl licence) {
        final LicenceDetails previous = this.licence;
        this.licence = licence;

        // First check is to make sure the licence is for this
        // version of Diffusion.
        LicenceChecks.checkVersion(manifest, licence);

        // Second check if the Number of CPUs allocated to this
        // server is in license.
        LicenceChecks.checkCpuCores(licence);

        // Third check if the IP and MAC Addresses of this server
        // is in license.
        LicenceChecks.checkAddresses(licence);

        // Fourth check if we have now past the expiration date
        // on the license, alternatively if it's getting close.
        LicenceChecks.checkExpiry(licence);

        logBanner(licence);

        // Check the difference between existing feature set and
        // new one.
        if (previous != null) {
            LicenceChecks.checkFeatureSet(previous, licence);
        }
    }

    /**
     * Load and verify a licence from bytes.
     *
     * @param licence the licence bytes
     * @return the verified licence
     */
    public static License3JImpl loadAndVerifyLicense(final byte[] licence) {
        return loadAndVerifyLicense(new ByteArrayInputStream(licence));
    }

    /**
     * Load and verify a licence from a file.
     *
     * @param file the licence file
     * @return the verified licence
     */
    public static License3JImpl loadAndVerifyLicense(final File file) {
        try {
            return loadAndVerifyLicense(Files.newInputStream(file.toPath()));
        } catch (IOException e) {
            throw new DiffusionLicenceException(e);
        }
    }

    /**
     * Load and verify a licence from a stream.
     *
     * @param inputStream the stream to read the licence from
     * @return the verified licence
     */
    public static License3JImpl loadAndVerifyLicense(final InputStream inputStream) {
        final License3JImpl license = loadLicense(inputStream);

        // Check that the licence is signed with the expected key.
        if (!license.isOK(PUBLIC_KEY)) {
            throw new DiffusionLicenceException("Verification failed",
                ReplaceLicenceResponse.LICENCE_FILE_INVALID);
        }
        return license;
    }

    /**
     * Load a licence without verifying it.
     *
     * @param inputStream    inputStream
     * @return               the loaded {@link com.dortaria.diffusion.licence.License3JImpl}
     */
    public static License3JImpl loadLicense(final InputStream inputStream) {
        try (LicenseReader licenseReader = new LicenseReader(extractLicenceBody(inputStream))) {
            return new License3JImpl(licenseReader.read(IOFormat.BASE64));
        } catch (IOException | IllegalArgumentException e) {
            if ("serialized license is too short".equals(e.getMessage())) {
                throw new DiffusionLicenceException("Incompatible licence format. "
                    + "Diffusion licence is not compatible with the current version.");
            } else {
                throw new DiffusionLicenceException(e);
            }
        }
    }

    /**
     * Read a UTF-8 text file from the class path.
     *
     * @param resource  the resource name
     * @return          the string
     */
    private static String readResource(final String resource) {
        try (InputStream inputStream = LicenceLoaderImpl.class.getResourceAsStream(resource)) {
            return CharsetUtils.bytesUTF8ToString(IOUtils.toByteArray(inputStream));
        } catch (IOException e) {
            throw new AssertionError("Failed to load " + resource, e);
        }
    }

    /**
     * This method posts the correct banner into the system logs.
     *
     * @param details the licence
     */
    private static void logBanner(final LicenceDetails details) {
        final LicenceQuery.LicenceClass licenceClass = details.getLicenceClass();
        final String licensee = details.getLicensee();
        final String keyId = details.getUuid();

        // The Usage Collector has its own banner, independent of the
        // licence class.
        if (details.getUsageType() == UsageType.USAGE_COLLECTOR) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "LICENCE_BANNER",
                    MessageFormat.format(
                        readResource("usage-collector-licence-banner.txt"),
                        licensee,
                        keyId));
            }
        } else {
            switch (licenceClass) {
            case COMMERCIAL:
                LOG.info("LICENCE_CLASS_IS_COMMERCIAL", licensee, keyId);
                break;
            case COMMUNITY:
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "LICENCE_BANNER",
                        MessageFormat.format(
                            readResource("community-licence-banner.txt"),
                            licensee,
                            keyId));
                }
                break;
            case EVALUATION:
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "LICENCE_BANNER",
                        MessageFormat.format(
                            readResource("evaluation-licence-banner.txt"),
                            licensee,
                            keyId));
                }
                break;
            default:
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "LICENCE_BANNER",
                        MessageFormat.format(
                            readResource("default-licence-banner.txt"),
                            licensee));
                }
                break;
            }
        }
    }

    /**
     * Reloads the licence from the licence file if the file has been modified.
     *
     * @return    the result of the reload
     */
    @Override
    public final ReplaceLicenceResponse reloadIfChanged() {
        long modified;

        if ((modified = licenceFile.lastModified()) == 0) {
            LOG.error("LICENCE_MISSING", licenceFile);

            return ReplaceLicenceResponse.LICENCE_FILE_MISSING;
        }

        if (modified > lastModified) {
            lastModified = modified;

            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "LICENCE_INSTALLING",
                    this.licence.getUuid(),
                    licenceFile);
            }

            try {
                loadLicenceFile();
                return ReplaceLicenceResponse.LICENCE_REPLACEMENT_SUCCESS;
            } catch (DiffusionLicenceException exception) {
                return exception.getType();
            }
        }
        return ReplaceLicenceResponse.FILE_DATE_INVALID;
    }

    /**
     * Reads bytes and tries to parse them into licence, useful when valid licence is already loaded
     * and we want to replace it. On success the bytes are written to the licence file.
     *
     * @param data binary data representing license
     * @return the result of the replacement
     */
    @Override
    public final ReplaceLicenceResponse reload(final byte[] data) {
        if (data.length == 0) {
            LOG.error("EMPTY_LICENCE_PROVIDED", licenceFile);

            return ReplaceLicenceResponse.LICENCE_FILE_MISSING;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("LICENCE_INSTALLING_BYTES", this.licence.getUuid());
        }

        try {
            install(new LicenceImpl(loadAndVerifyLicense(data)));
        } catch (DiffusionLicenceException exception) {
            if (LOG.isErrorEnabled()) {
                LOG.error("LICENCE_VERIFY_FAILED", licenceFile, exception.getMessage());
            }
            return exception.getType();
        }

        try {
            Files.write(licenceFile.toPath(), data);

            lastModified = licenceFile.lastModified();

            return ReplaceLicenceResponse.LICENCE_REPLACEMENT_SUCCESS;
        } catch (IOException exception) {
            if (LOG.isErrorEnabled()) {
                LOG.error("LICENCE_UNKNOWN_ERROR", licenceFile, exception.getMessage());
            }
        }
        return ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * Determines if the current licence has expired, warning if only a few days remain.
     *
     * @return <code>true</code> if the licence has expired
     */
    @Override
    public final boolean isChanged() {
        final LicenceQuery licence = this.licence;
        final Instant now = Instant.now();
        final Instant dateTime = licence.getExpires();
        final boolean expired = now.isAfter(dateTime);

        if (!expired) {
            final long days = now.until(dateTime, ChronoUnit.DAYS);
            if (LicenceChecks.isFewDays(days)) {
                LOG.warn("LICENCE_DAYS_REMAINING", days);
            }
        }

        return expired;
    }

    /**
     * Get the licence associated with this instance.
     *
     * @return the licence
     */
    public final LicenceQuery getLicence() {
        return licence;
    }

    /**
     * Returns the lines following the licence start marker, concatenated.
     */
    private static InputStream extractLicenceBody(final InputStream inputStream) {
        boolean licenceDetected = false;
        final ByteArrayOutputStream licenceByteStream = new ByteArrayOutputStream();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!licenceDetected) {
                    if (LICENCE_START_TEXT.equals(line)) {
                        licenceDetected = true;
                    }
                } else {
                    licenceByteStream.write(line.getBytes());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException (e);
        }

        return new ByteArrayInputStream(licenceByteStream.toByteArray());
    }
}
