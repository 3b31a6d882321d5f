/*
 * Turns the feature properties of a License3JImpl into typed fields once, in the constructor;
 * every getter then just returns a stored field. Construction fails with DiffusionLicenceException
 * on an unknown property name, a missing mandatory value (class, uuid, licensee, version, and for
 * USAGE_PROVIDER also collector URLs and grace period) or a malformed date, enum name, regex or
 * number. Optional values that are absent fall back to defaults, and the raw properties are kept
 * with three values masked.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.License3JImpl;
import com.dortaria.diffusion.usage.UsageType;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Diffusion default licence interrogation API
 *
 */
public final class LicenceImpl implements LicenceDetails {

    /**
     *  The list of feature values that are obfuscated
     */
    public static final Set OBFUSCATED_FEATURES = new HashSet<>(
        Arrays.asList(
            "usage_collector_principal",
            "usage_collector_password",
            "external_licence_verifier_class"));

    /**
     * Splits on bare commas and strips no whitespace, so in "a, b" the second part is " b"; only
     * the MAC list trims its entries afterwards.
     */
    private static final Pattern separator = Pattern.compile(",");

    private final LicenceQuery.LicenceClass licenceClass;
    private final String uuid;
    private final String licensee;
    private final Pattern versionPattern;
    private final Instant expires;
    /**
     * An EnumSet of ProductFeature, empty when FEATURES is absent; duplicate names collapse.
     */
    private final Set productFeatures;
    private final List ipAddresses;
    private final List macAddresses;
    private final int cpuCores;
    private final int topicLimit;
    private final int hardConnectionLimit;
    private final int softConnectionLimit;
    private final int remoteHardConnectionLimit;
    private final int remoteSoftConnectionLimit;
    private final Map properties;
    private final UsageType usageType;
    /**
     * Keyed by upper-case LicenceFeatureKey names, unlike the lower-case keys of properties.
     */
    private final Map usageConfiguration;
    private final String externalVerifierClass;

    /**
     * Parses the supplied {@link License3JImpl} object and populates this object with discrete fields.
     * @param lic matching license
     */
    public LicenceImpl(License3JImpl lic) {
        // Each property name must match a LicenceFeatureKey constant ignoring case, so "cpu_cores"
        // passes and any other name fails with LICENCE_FILE_INVALID. This runs outside the try
        // block, so that type is kept.
        lic.getProperties().stringPropertyNames().forEach(LicenceFeatureKey::checkValidKey);

        // DateTimeException comes from the date parse; IllegalArgumentException covers valueOf,
        // Pattern.compile and Integer.parseInt, whose exceptions extend it. A
        // DiffusionLicenceException thrown inside is not caught and keeps its type.
        try {
            // Upper-casing lets "commercial" match COMMERCIAL; a name that is not a constant
            // throws IllegalArgumentException.
            licenceClass = LicenceFeatureKey.CLASS.of(lic)
                    .map(String::toUpperCase)
                    .map(LicenceQuery.LicenceClass::valueOf)
                    .orElseThrow(() -> new DiffusionLicenceException(
                        "Missing mandatory licence property " + LicenceFeatureKey.CLASS,
                        ReplaceLicenceResponse.LICENCE_FILE_INVALID));

            uuid = LicenceFeatureKey.UUID.of(lic).orElseThrow(() -> new DiffusionLicenceException(
                "Missing mandatory licence property " + LicenceFeatureKey.UUID,
                ReplaceLicenceResponse.LICENCE_FILE_INVALID));
            licensee = LicenceFeatureKey.LICENSEE.of(lic).orElseThrow(
                () -> new DiffusionLicenceException("Missing mandatory licence property " + LicenceFeatureKey.LICENSEE,
                    ReplaceLicenceResponse.LICENCE_FILE_INVALID));

            // The version text is compiled as a regular expression, so invalid syntax fails
            // construction.
            versionPattern = LicenceFeatureKey.VERSION.of(lic)
                    .map(Pattern::compile)
                    .orElseThrow(
                        () -> new DiffusionLicenceException("Missing mandatory licence property "
                            + LicenceFeatureKey.VERSION,
                            ReplaceLicenceResponse.LICENCE_FILE_INVALID));

            // Convert date in this format "yyyy-MM-dd" to the Instant starting the following day (UTC)
            expires = LicenceFeatureKey.EXPIRES.of(lic)
                    .map(expiry -> {
                        // Only strict ISO yyyy-MM-dd text parses. If EXPIRES is absent, the field
                        // is END_OF_DAYS.
                        LocalDate days = LocalDate.parse(expiry, DateTimeFormatter.ISO_LOCAL_DATE).plus(1, ChronoUnit.DAYS);
                        return days.atStartOfDay().atZone(ZoneOffset.UTC).toInstant();
                    }).orElse(Instant.from(END_OF_DAYS));

            // "topic_persistence,prometheus" gives {TOPIC_PERSISTENCE, PROMETHEUS}, but
            // "topic_persistence, prometheus" fails, because " PROMETHEUS" is no constant name.
            productFeatures = splitValues(LicenceFeatureKey.FEATURES.of(lic).orElse(""))
                    .map(String::toUpperCase)
                    .map(LicenceQuery.ProductFeature::valueOf)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(LicenceQuery.ProductFeature.class)));

            // Each comma-separated entry is handed to CidrBlock.parse; an absent value gives an
            // empty list.
            ipAddresses = splitValues(LicenceFeatureKey.IP_ADDRESSES.of(lic).orElse(""))
                    .map(CidrBlock::parse).collect(Collectors.toList());

            // Entries are upper-cased and then trimmed, so surrounding spaces are allowed here.
            macAddresses = splitValues(LicenceFeatureKey.MAC_ADDRESSES.of(lic).orElse(""))
                    .map(String::toUpperCase).map(String::trim).collect(Collectors.toList());

            // Absent numeric values default to 0; for cores, 0 means no limit in
            // isCPULimitExceeded.
            cpuCores = LicenceFeatureKey.CPU_CORES.of(lic).map(Integer::parseInt).orElse(0);
            topicLimit = LicenceFeatureKey.TOPICS.of(lic).map(Integer::parseInt).orElse(0);
            hardConnectionLimit = LicenceFeatureKey.CONNECTIONS_HARD.of(lic).map(Integer::parseInt).orElse(0);
            // The soft default is 80% of the hard limit, truncated: hard 1000 gives 800, hard 7
            // gives 5, hard 0 gives 0. This depends on hardConnectionLimit being assigned first.
            softConnectionLimit = LicenceFeatureKey.CONNECTIONS_SOFT.of(lic).map(Integer::parseInt)
                    .orElse((int) (hardConnectionLimit * 0.8));
            remoteHardConnectionLimit =
                LicenceFeatureKey.REMOTE_CONNECTIONS_HARD.of(lic).map(Integer::parseInt).orElse(0);
            // Same 80% truncated default, taken from the remote hard limit set just above.
            remoteSoftConnectionLimit =
                LicenceFeatureKey.REMOTE_CONNECTIONS_SOFT.of(lic).map(Integer::parseInt)
                .orElse((int) (remoteHardConnectionLimit * 0.8));

            usageType = LicenceFeatureKey.USAGE_TYPE.of(lic).map(String::toUpperCase).map(UsageType::valueOf)
                    .orElse(UsageType.NONE);
            // For NONE the map is immutable and empty; otherwise it is a mutable HashMap.
            if (usageType == UsageType.NONE) {
                usageConfiguration = Collections.emptyMap();
            }
            else {
                usageConfiguration = new HashMap<>();
                usageConfiguration.put(LicenceFeatureKey.USAGE_TYPE.name(), usageType.name());
                // Principal and password default to empty strings, and snapshot frequency to
                // "10m"; values are stored as raw text.
                usageConfiguration.put(LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.name(),
                    LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.of(lic).orElse(""));
                usageConfiguration.put(LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.name(),
                    LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.of(lic).orElse(""));
                usageConfiguration.put(LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name(),
                    LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.of(lic).orElse("10m"));

                // Only USAGE_PROVIDER requires collector URLs and a grace period; other non-NONE
                // types leave both keys out of the map.
                if (usageType == UsageType.USAGE_PROVIDER) {
                    usageConfiguration.put(LicenceFeatureKey.USAGE_COLLECTOR_URLS.name(),
                        LicenceFeatureKey.USAGE_COLLECTOR_URLS.of(lic)
                                .orElseThrow(
                                    () -> new DiffusionLicenceException("Missing mandatory licence property "
                                        + LicenceFeatureKey.USAGE_COLLECTOR_URLS,
                                        ReplaceLicenceResponse.LICENCE_FILE_INVALID)));
                    usageConfiguration.put(LicenceFeatureKey.USAGE_GRACE_PERIOD.name(),
                        LicenceFeatureKey.USAGE_GRACE_PERIOD.of(lic)
                                .orElseThrow(
                                    () -> new DiffusionLicenceException("Missing mandatory licence property "
                                        + LicenceFeatureKey.USAGE_GRACE_PERIOD,
                                        ReplaceLicenceResponse.LICENCE_FILE_INVALID)));
                }
            }

            // Empty string when absent.
            externalVerifierClass = LicenceFeatureKey.EXTERNAL_LICENCE_VERIFIER_CLASS.of(lic).orElse("");

        }
        catch (DateTimeException | IllegalArgumentException ex) {
            // The wrapper carries UNKNOWN_ERROR, not LICENCE_FILE_INVALID.
            throw new DiffusionLicenceException(ex);
        }

        // Copy the properties, masking the values of obfuscated features
        Map tmpProps =
            lic.getProperties().entrySet().stream()
            .collect(Collectors.toMap(kv -> String.valueOf(kv.getKey()),
                kv -> {
                    // Keys are unique because they come from a Properties object, so toMap never
                    // sees a duplicate.
                    String k = String.valueOf(kv.getKey());
                    String v = String.valueOf(kv.getValue());

                    // Only the three listed lower-case names are replaced by "****". The same
                    // principal, password and verifier class stay readable through
                    // getUsageConfiguration and getExternalVerifierClass.
                    if (OBFUSCATED_FEATURES.contains(k)) {
                        return "****";
                    }
                    else {
                        return v;
                    }
                }));
        properties = tmpProps;
    }

    private static Stream<String> splitValues(String values) {
        // The empty case must be handled here, because splitting "" yields one empty string, which
        // would fail valueOf and Integer.parseInt.
        if (values.isEmpty()) {
            return Stream.empty();
        }
        else {
            return separator.splitAsStream(values);
        }
    }

    @Override
    public LicenceQuery.LicenceClass getLicenceClass() {
        return licenceClass;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getLicensee() {
        return licensee;
    }

    @Override
    public Collection getFeatures() {
        // Returns the internal set itself, not a copy.
        return productFeatures;
    }

    @Override
    public Pattern getVersionPattern() {
        return versionPattern;
    }

    @Override
    public Instant getExpires() {
        return expires;
    }

    @Override
    public boolean isLicensed(LicenceQuery.ProductFeature feature) {
        // A constant-time membership test on the EnumSet.
        return productFeatures.contains(feature);
    }

    @Override
    public Collection getAllowedIps() {
        // The internal list is returned directly, as is the MAC list below.
        return ipAddresses;
    }

    @Override
    public Collection getAllowedMacs() {
        return macAddresses;
    }

    @Override
    public int getCpuCores() {
        return cpuCores;
    }

    @Override
    public int getTopicLimit() {
        return topicLimit;
    }

    @Override
    public int getHardConnectionLimit() {
        return hardConnectionLimit;
    }

    @Override
    public int getSoftConnectionLimit() {
        return softConnectionLimit;
    }

    @Override
    public int getRemoteHardConnectionLimit() {
        return remoteHardConnectionLimit;
    }

    @Override
    public int getRemoteSoftConnectionLimit() {
        return remoteSoftConnectionLimit;
    }

    @Override
    public Map getProperties() {
        return properties;
    }

    @Override
    public boolean isCPULimitExceeded() {
        // Processors are read on each call, so the result follows the JVM's current count.
        // Licensed 4 with 8 available gives true; licensed 0 gives false whatever the count.
        if (cpuCores > 0 && cpuCores < Runtime.getRuntime().availableProcessors()) { // Nag if more CPU cores are available than licensed
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public UsageType getUsageType() {
        return usageType;
    }

    @Override
    public Map getUsageConfiguration() {
        // Returns the stored map itself, which is mutable unless the usage type is NONE.
        return usageConfiguration;
    }

    @Override
    public String getExternalVerifierClass() {
        return externalVerifierClass;
    }

}
