package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.usage.UsageType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneOffset;
import java.util.Map;

/**
 * Licence interrogation interface for other Diffusion components to query the state of an active licence.
 *
 */
public interface LicenceQuery {

    /**
     * End of days (9999-12-31) used for "Never expiring" licences
     */
    Instant END_OF_DAYS = LocalDate.of(9999, Month.DECEMBER, 31).atStartOfDay().atZone(ZoneOffset.UTC).toInstant();

    /**
     * Feature keys for specific diffusion features
     */
    enum ProductFeature {
        /**
         * Topic persistence capability
         */
        TOPIC_PERSISTENCE,
        /**
         * Topic replication capability
         */
        TOPIC_REPLICATION,
        /**
         * Session replication capability
         */
        SESSION_REPLICATION,
        /**
         * When set, remote connection limits are applied to remote connections
         */
        REMOTE_CONNECTIONS,
        /**
         * Kubernetes integration
         */
        KUBERNETES,
        /**
         * Prometheus integration
         */
        PROMETHEUS
    }

    /**
     * Raw licence properties
     * @return map of properties inside the licence file
     */
    Map getProperties();

    /**
     * Gets the class of this licence
     * @return the class category of this licence
     */
    LicenceClass getLicenceClass();

    /**
     * Gets licence UUID to uniquely identify licences across servers.
     * @return UUID bound to the licencee
     */
    String getUuid();

    /**
     * Gets the licensing company name
     * @return colloquial name of the company associated to the licence
     */
    String getLicensee();

    /**
     * Query whether a given product feature is licensed
     * @param feature to enquire about
     * @return true if the product feature is permitted, false otherwise
     */
    boolean isLicensed(ProductFeature feature);

    /**
     * @return the hard limit on the number of allowable active connections
     */
    int getHardConnectionLimit();

    /**
     * @return the soft limit on the number of allowable active connections
     */
    int getSoftConnectionLimit();

    /**
     * @return the hard limit on the number of allowable active connections from non-local addresses
     */
    int getRemoteHardConnectionLimit();

    /**
     * @return the soft limit on the number of allowable active connections from non-local addresses
     */
    int getRemoteSoftConnectionLimit();

    /**
     * @return the limit on the number of topics that the server will support
     */
    int getTopicLimit();

    /**
     * Return the expiry date of this licence.
     *
     * @return the expiry instant, {@link #END_OF_DAYS} if the licence never expires
     */
    Instant getExpires();

    /**
     * @return true if CPU limit is exceeded
     */
    boolean isCPULimitExceeded();

    /**
     * @return The number of cpu cores licensed, return zero if not licensed for a number of CPUs
     */
    int getCpuCores();

    /**
     * @return licensed usage type
     */
    UsageType getUsageType();

    /**
     * The keys in this configuration map are defined by the usage types.
     *
     * @return usage metadata configured for this usage type
     */
    Map getUsageConfiguration();

    /**
     * @return external licence verifier class name
     */
    String getExternalVerifierClass();

    /**
     * Class of a licence
     */
    enum LicenceClass {
        /**
         * Used to indicate no licence has been determined
         */
        DEFAULT,
        /**
         * Community edition
         */
        COMMUNITY,
        /**
         * Evaluation license
         */
        EVALUATION,
        /**
         * Commercial license
         */
        COMMERCIAL
    }
}
