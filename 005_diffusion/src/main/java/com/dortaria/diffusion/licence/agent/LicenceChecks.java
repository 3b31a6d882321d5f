package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.manifest.ProductManifest;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Checks on licence.
 *
 */
final class LicenceChecks {

    /**
     * The logger.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(LicenceChecks.class);

    /**
     * Private default constructor prevents instantiation.
     */
    private LicenceChecks() { }

    /**
     * Check the version against the licence.
     *
     * @param manifest  the product manifest
     * @param licence   the licence
     */
    static void checkVersion(
            final ProductManifest manifest,
            final LicenceDetails licence) {
        final String productVersion = manifest.getReleaseString();
        if ("?".equals(productVersion)) {
            // No version string available
            return;
        }

        final Pattern pattern = licence.getVersionPattern();
        if (!pattern.matcher(productVersion).matches()) {
            throw licenceError(
                    "LICENCE_INVALID_FOR_VERSION",
                    ReplaceLicenceResponse.LICENCE_INVALID_FOR_VERSION,
                    pattern,
                    productVersion);
        }
    }

    /**
     * Check if the correct number of cores are used.
     *
     * @param licence   the licence
     */
    static void checkCpuCores(final LicenceDetails licence) {
        if (licence.isCPULimitExceeded() && LOG.isWarnEnabled()) {
            LOG.warn(
                    "LICENCE_CPU_CORES",
                    Runtime.getRuntime().availableProcessors(),
                    licence.getCpuCores());
        }
    }

    /**
     * Check if the IP and MAC Addresses of this server is in license.
     *
     * @param licence   the licence
     */
    static void checkAddresses(final LicenceDetails licence) {
        final Enumeration<NetworkInterface> found;

        try {
            found = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            final DiffusionLicenceException ex = licenceError(
                    "LICENCE_UNABLE_TO_LOOK_UP_ADDRESS",
                    ReplaceLicenceResponse.LICENCE_UNABLE_TO_LOOK_UP_ADDRESS,
                    e);
            ex.initCause(e);
            throw ex;
        }

        // Copied so that both checks below see every interface
        final List<NetworkInterface> interfaces =
            found == null ? Collections.<NetworkInterface>emptyList() : Collections.list(found);

        final Collection allowedIps = licence.getAllowedIps();

        if (!allowedIps.isEmpty()) {
            final Predicate<InetAddress> check = add -> {
                for (final CidrBlock cidrBlock : (Collection<CidrBlock>) allowedIps) {
                    if (cidrBlock.matches(add.getHostAddress())) {
                        return true;
                    }
                }
                return false;
            };

            interfaces.stream().flatMap(iface -> enumerationStream(iface.getInetAddresses()))
                                         .filter(Inet4Address.class::isInstance)
                                         .filter(check)
                                         .findFirst()
                                         .orElseThrow(() -> licenceError(
                                             "LICENCE_NOT_LICENSED_FOR_IP_ADDRESS",
                                             ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_IP_ADDRESS,
                                             allowedIps));
        }

        final Collection allowedMacs = licence.getAllowedMacs();

        if (!allowedMacs.isEmpty()) {
            final Predicate<String> check = allowedMacs::contains;

            interfaces.stream().map(
                iface -> {
                    try {
                        return iface.getHardwareAddress();
                    } catch (SocketException e) {
                        LOG.error("LICENCE_UNABLE_TO_LOOK_UP_ADDRESS", e);
                        return null;
                    }
                })
                .filter(hardwareAddress -> hardwareAddress != null)
                .map(LicenceChecks::formatMac)
                .filter(check)
                .findFirst()
                .orElseThrow(() -> licenceError(
                    "LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS",
                    ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS,
                    allowedMacs));
        }
    }

    /**
     * Check if we have now past the expiration date on the license,
     * alternatively if it's getting close.
     *
     * @param licence   the licence
     */
    static void checkExpiry(final LicenceDetails licence) {
        final Instant now = Instant.now();
        final Instant expires = licence.getExpires();

        if (now.isAfter(expires)) {
            throw licenceError(
                    "LICENCE_EXPIRED",
                    ReplaceLicenceResponse.LICENCE_EXPIRED);
        }

        final long days = now.until(expires, ChronoUnit.DAYS);

        if (isFewDays(days)) {
            LOG.warn("LICENCE_DAYS_REMAINING", days);
        } else if (expires.isBefore(LicenceImpl.END_OF_DAYS)) {
            LOG.info("LICENCE_DAYS_REMAINING", days);
        }
    }

    /**
     * Warn if the feature set differs between the previous and current licence.
     *
     * @param previous  previous licence
     * @param current   current licence
     */
    static void checkFeatureSet(
            final LicenceDetails previous,
            final LicenceDetails current) {
        if (LOG.isWarnEnabled()
                && !previous.getFeatures().equals(current.getFeatures())) {
            LOG.warn(
                    "LICENCE_INCOMPATIBLE_FEATURE_SET",
                    previous.getFeatures(),
                    current.getFeatures());
        }
    }

    /**
     * Creates an instance of {@link DiffusionLicenceException} and logs error.
     *
     * @param key           licensing error
     * @param type          the response type set on the exception
     * @param arguments     arguments for licensing message
     *
     * @return              a diffusion exception having a message and response
     */
    private static DiffusionLicenceException licenceError(
            final String key,
            final ReplaceLicenceResponse type,
            final Object... arguments) {
        final I18nLogger.Translation translation = I18nUtils.formatMessage(key, arguments);
        LOG.error(translation);

        return new DiffusionLicenceException(translation.getText(), type);
    }

    /**
     * Format a MAC address.
     *
     * @param macAddress the MAC address
     * @return the formatted MAC address
     */
    private static String formatMac(final byte[] macAddress) {
        final StringBuilder builder = new StringBuilder(50);
        for (int i = 0; i < macAddress.length; i++) {
            builder.append(String.format("%02X", macAddress[i]));
            if (i < macAddress.length - 1) {
                builder.append(':');
            }
        }
        return builder.toString();
    }

    /**
     * Create a stream corresponding to an enumeration.
     *
     * @param enumeration the enumeration
     * @return the stream
     */
    private static <T> Stream<T> enumerationStream(final Enumeration<T> enumeration) {
        return StreamSupport.stream(
            new Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, Spliterator.ORDERED) {
                @Override
                public boolean tryAdvance(final Consumer<? super T> action) {
                    if (enumeration.hasMoreElements()) {
                        action.accept(enumeration.nextElement());
                        return true;
                    }
                    return false;
                }

                @Override
                public void forEachRemaining(final Consumer<? super T> consumer) {
                    while (enumeration.hasMoreElements()) {
                        consumer.accept(enumeration.nextElement());
                    }
                }
            },
            false);
    }

    /**
     * Returns true if `days` are under a threshold, which, presently is set as 7.
     *
     * @param days - number of days to check
     * @return whether number of days is under the threshold
     */
    static boolean isFewDays(final long days) {
        final long daysThreshold = 7;

        return days < daysThreshold;
    }
}
