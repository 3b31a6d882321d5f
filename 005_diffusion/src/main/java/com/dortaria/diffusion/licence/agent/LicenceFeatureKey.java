package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;

import java.util.Optional;

import javax0.license3j.Feature;
import javax0.license3j.License;

/*
 * The lower-case names of these keys are the feature names looked up in the licence.
 *
 */
public enum LicenceFeatureKey {
    /**
     * Licensed company name
     */
    LICENSEE,
    /**
     * Compatible version pattern
     */
    VERSION,
    /**
     * Classification of this licence
     */
    CLASS,
    /**
     * Date on which the licence expires
     */
    EXPIRES,
    /**
     * Which optional features this licence gives
     */
    FEATURES,
    /**
     * Valid IP addresses, expressed as a comma-separated set of CIDR specs
     */
    IP_ADDRESSES,
    /**
     * Valid MAC addresses, expressed as a comma-separated set
     */
    MAC_ADDRESSES,
    /**
     * Count of valid CPU cores that the server may use
     */
    CPU_CORES,
    /**
     * Maximum number of topics allowed by this licence.
     */
    TOPICS,
    /**
     * Hard maximum number of client connections allowed by this licence
     */
    CONNECTIONS_HARD,
    /**
     * Soft maximum number of client connections allowed by this licence
     */
    CONNECTIONS_SOFT,
    /**
     * Hard maximum number of client connections from non-local addresses allowed by this licence.
     * Only applicable if the {@link com.dortaria.diffusion.licence.LicenceQuery.ProductFeature#REMOTE_CONNECTIONS}
     * feature is enabled.
     */
    REMOTE_CONNECTIONS_HARD,
    /**
     * Soft maximum number of client connections from non-local addresses allowed by this licence
     * Only applicable if the {@link com.dortaria.diffusion.licence.LicenceQuery.ProductFeature#REMOTE_CONNECTIONS}
     * feature is enabled.
     */
    REMOTE_CONNECTIONS_SOFT,
    /**
     * Licence UUID provisioning to uniquely identify this software components
     */
    UUID,
    /**
     * The origin of the licence file
     */
    ORIGIN,
    /**
     * Usage type expectation
     */
    USAGE_TYPE,
    /**
     * Only used when USAGE_TYPE=USAGE_PROVIDER. Comma separated URLs of the usage collectors
     * the Diffusion server will post usage data to.
     */
    USAGE_COLLECTOR_URLS,
    /**
     * Only used when USAGE_TYPE=USAGE_PROVIDER.
     * The time period the server allows the collector to be unavailable
     */
    USAGE_GRACE_PERIOD,
    /**
     * Only used when USAGE_TYPE is not NONE.
     * The frequency at which the usage data snapshot is produced
     */
    USAGE_SNAPSHOT_FREQUENCY,
    /**
     * Only used when USAGE_TYPE is not NONE.
     * The username to be used to authenticate with the collector
     */
    USAGE_COLLECTOR_PRINCIPAL,
    /**
     * Only used when USAGE_TYPE is not NONE.
     * The password to be used to authenticate with the collector
     */
    USAGE_COLLECTOR_PASSWORD,
    /**
     * Licence customer verifier to apply in addition to the mechanism already
     * in place. Defaults to empty.
     */
    EXTERNAL_LICENCE_VERIFIER_CLASS,
    /**
     * Licence signature. Not to be displayed.
     */
    LICENSESIGNATURE,
    /**
     * Digest signature. Not to be displayed.
     */
    SIGNATUREDIGEST;

    /**
     * Returns the value associated with this key, or an empty {@link Optional} if
     * the field is missing.
     * @param license object
     * @return optional string
     */
    final Optional<String> of(License license) {
        // Looks up the feature by the lower-cased constant name, so IP_ADDRESSES reads
        // "ip_addresses". An absent feature gives an empty Optional, not an exception.
        return Optional.ofNullable(license.get(name().toLowerCase())).map(Feature::valueString);
    }

    /**
     * Checks a key is valid.
     * @param key to check
     */
    static void checkValidKey(String key) {
        try {
            // Keys are matched case-insensitively against the constant names, so "ip_Addresses"
            // and "IP_ADDRESSES" both pass.
            valueOf(key.toUpperCase());
        }
        catch (IllegalArgumentException ex) {
            // Any property name without a matching constant rejects the whole licence as
            // LICENCE_FILE_INVALID. A new licence feature therefore needs a new constant here
            // first.
            throw new DiffusionLicenceException("Unknown key: " + key,
                ReplaceLicenceResponse.LICENCE_FILE_INVALID);
        }
    }
}
