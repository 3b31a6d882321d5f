/*
 * Builds the usage provider's settings once from licence properties, falling back to system
 * properties for the grace period and collector URLs. The constructor parses the snapshot
 * frequency and grace period into amount and unit pairs. It splits the URL list into one collector
 * entry per URL, all sharing the licence principal and credentials. It marks the configuration as
 * diagnostic when neither source gives any URLs. The results are exposed read-only through the
 * periodic and link configuration interfaces.
 */
package com.dortaria.diffusion.usage.config;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.licence.agent.LicenceFeatureKey;
import com.dortaria.diffusion.usage.provider.UsageProviderConnectionOptionsImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.TimeUtils;
import com.dortaria.diffusion.utils.string.StringUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Usage provider configuration.
 *
 */
@Immutable
public final class UsageProviderConfig implements UsagePeriodicConfig, UsageProviderLinkConfiguration {
    /**
     * The system property name for the usage provider grace period.
     */
    public static final String USAGE_PROVIDER_GRACE_PERIOD = "diffusion.usage.provider.grace.period";

    /**
     * The system property name for the retry interval for usage snapshots upload.
     */
    public static final String USAGE_PROVIDER_RETRY_DELAY = "diffusion.usage.provider.retry.delay";

    /**
     * The system property name for how long to spend retrying usage snapshots upload before switching to the
     * next configured collector server.
     */
    public static final String USAGE_PROVIDER_RETRY_TIME_BEFORE_SWITCH = "diffusion.usage.provider.retry.seconds.before.switch";

    /**
     * The system property name for the usage collector URLs.
     */
    public static final String USAGE_PROVIDER_COLLECTOR_URLS = "diffusion.usage.provider.collector.urls";

    /**
     * Unmodifiable and in the same order as the comma-separated URL string.
     */
    private final List<UsageCollectorDetail> collectors;
    private final long periodicInterval;
    private final TimeUnit periodicUnit;
    private final long graceInterval;
    private final TimeUnit graceUnit;
    private final UsageProviderConnectionOptions connectionOptions;
    private final boolean isDiagnostic;

    /**
     * Constructor.
     *
     * @param properties any configuration
     */
    public UsageProviderConfig(Map<String, String> properties) {
        final Pair<Long, TimeUnit> periodic = TimeUtils.parseTime(properties.get(LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name()));
        this.periodicInterval = periodic.getFirst();
        this.periodicUnit = periodic.getSecond();

        // getOrDefault makes a missing key and an empty value behave the same, so either one falls
        // back to the system property and then to "10h".
        String graceString = properties.getOrDefault(LicenceFeatureKey.USAGE_GRACE_PERIOD.name(), "");
        if (graceString.isEmpty()) {
            //We don't have a grace period configured in the licence file, check for a System property
            graceString = ConfigurationUtils.getSystemProperty(USAGE_PROVIDER_GRACE_PERIOD, "10h");
        }
        final Pair<Long, TimeUnit> grace = TimeUtils.parseTime(graceString);
        this.graceInterval = grace.getFirst();
        this.graceUnit = grace.getSecond();

        // Always the default implementation; nothing from properties is applied to it here.
        connectionOptions = new UsageProviderConnectionOptionsImpl();

        String licenceUrls = properties.get(LicenceFeatureKey.USAGE_COLLECTOR_URLS.name());
        // A non-empty licence value wins; otherwise the system property is used, defaulting to
        // empty.
        String collectorUrls = !licenceUrls.isEmpty() ?
            licenceUrls :
            ConfigurationUtils.getSystemProperty(USAGE_PROVIDER_COLLECTOR_URLS, "");
        // Diagnostic exactly when neither source supplies collector URLs.
        this.isDiagnostic = collectorUrls.isEmpty();
        // Entries are trimmed, so "a, b" gives ["a", "b"]; an empty string still splits into one
        // empty entry, so a diagnostic configuration holds one collector whose URL is "".
        final List<String> urls =
            Arrays.stream(Objects.requireNonNull(collectorUrls.split(",")))
                .map(String::trim)
                .collect(Collectors.toList());
        // The principal is required; a missing key throws NullPointerException during
        // construction.
        final String principal = Objects.requireNonNull(properties.get(LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.name()));
        final String password = properties.get(LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.name());
        // A null or empty password gives NO_CREDENTIALS, so collectors are then contacted without
        // a password.
        final Credentials credentials = StringUtils.isNullOrEmpty(password) ?
            CredentialsImpl.NO_CREDENTIALS :
            CredentialsImpl.createPasswordCredentials(password);
        final List<UsageCollectorDetail> details = new ArrayList<>(urls.size());
        for (String url: urls) {
            details.add(new UsageCollectorDetail(url, principal, credentials));
        }
        // getCollectors returns this wrapper directly, so callers cannot change the list.
        this.collectors = Collections.unmodifiableList(details);
    }

    @Override
    public List<UsageCollectorDetail> getCollectors() {
        return collectors;
    }

    @Override
    public long getPeriodicInterval() {
        return periodicInterval;
    }

    @Override
    public TimeUnit getPeriodicUnit() {
        return periodicUnit;
    }

    @Override
    public UsageProviderConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    @Override
    public boolean isDiagnostic() {
        return isDiagnostic;
    }

    @Override
    public long getGraceInterval() {
        return graceInterval;
    }

    @Override
    public TimeUnit getGraceUnit() {
        return graceUnit;
    }

    @Override
    public String toString() {
        // Collectors print as their URLs only, so credentials never show here; connection options
        // and the diagnostic flag are also left out.
        return "UsageProviderConfig{" +
            "collectors=" + collectors +
            ", periodicInterval=" + periodicInterval +
            ", periodicUnit=" + periodicUnit +
            ", graceInterval=" + graceInterval +
            ", graceUnit=" + graceUnit +
            '}';
    }
}
