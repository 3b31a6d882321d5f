package com.dortaria.diffusion.clients.license;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Common implementation of {@link ConnectionLicenseChecks}.
 */
public abstract class AbstractConnectionLicenseChecks implements ConnectionLicenseChecks {
//logger for this class
    private static final Logger LOG = I18nLogger.getLogger(AbstractConnectionLicenseChecks.class);

    //The name of the types
    private final String sessionType;
    private final String remoteSessionType;

    //The license details
    private final LicenceQuery licence;

    //A flag to denote if the soft connection limit has been breached
    private final AtomicBoolean softLimitBreached = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param sessionType The name of client session type
     * @param remoteSessionType The name of the remote client session type
     * @param licence The current licence details
     */
    protected AbstractConnectionLicenseChecks(
            String sessionType,
            String remoteSessionType,
            LicenceQuery licence) {
        // The limits are not stored here. They are read from the licence on every check, so the
        // next check sees any change in the licence's values.
        this.sessionType = sessionType;
        this.remoteSessionType = remoteSessionType;
        this.licence = licence;
    }

    /**
     * Checks that it is permitted to create a new connection with the current licence.
     *
     * @param connectionType The connection type
     *
     * @return <code>true</code> if it is permitted to create a new connection
     */
    @Override
    public final boolean verifyConnectionPermitted(InternalConnectionType connectionType) {
        // Remote server connections are refused whenever the licence lacks the remote connections
        // feature, before any count is read, so no limit applies to them in that case.
        if (connectionType.isRemoteServer()) {
            if (!licence.isLicensed(LicenceQuery.ProductFeature.REMOTE_CONNECTIONS)) {
                LOG.error("CLIENTS_LICENCE_NOT_REMOTE_CONNECTIONS_PRODUCT");
                return false;
            }
            return verifyRemoteServerConnectionLimits();
        }
        else {
            return verifyPlainConnectionLimits();
        }
    }

    /**
     * Verify the remote server connection limits are respected.
     *
     * @return true, if can add new connection without breaching the hard
     * connection limit.
     */
    private boolean verifyRemoteServerConnectionLimits() {
        final int hardUserLimit = getRemoteHardLimit(licence);

        // A hard limit of zero or below means no limit. The connection is allowed and the soft
        // limit is not checked, so no warning is logged either.
        if (hardUserLimit <= 0) {
            return true;
        }

        // The count covers sessions that already exist, not the one being checked. With a hard
        // limit of 100 and 100 connected, the next connection is refused.
        final int currentCount = getRemoteSessionCount();
        final String additionalInformation = getAdditionalInformation();

        //Check the hard limit first to save ourselves some time
        if (currentCount >= hardUserLimit) {
            LOG.warn(
                "LICENCE_HARD_CONNECTION_LIMIT_EXCEEDED",
                remoteSessionType,
                hardUserLimit,
                additionalInformation);
            return false;
        }

        final int softUserLimit = getRemoteSoftLimit(licence);

        // This warns on every remote connection while the count is above the soft limit. It does
        // not use the once-per-breach flag of the plain path. With a soft limit of 80, the warning
        // starts once 81 are connected. If the soft limit is at or above the hard limit minus one,
        // the warning is never reached.
        if (currentCount > softUserLimit) {
            LOG.warn(
                "LICENCE_SOFT_CONNECTION_LIMIT_EXCEEDED",
                remoteSessionType,
                softUserLimit,
                hardUserLimit,
                additionalInformation);
        }

        return true;
    }

    /**
     * Verify the plain connection limits aren't violated.
     *
     * Check the limits on the number of connections on the current server, is one can be made
     * without breaching those limits.
     *
     * @return true, if can add a new client session without breaching the hard limit.
     */
    private boolean verifyPlainConnectionLimits() {
        final int hardUserLimit = getHardLimit(licence);

        if (hardUserLimit <= 0) {
            return true;
        }

        final int currentCount = getSessionCount();
        final String extraMessage = getAdditionalInformation();

        //Check the hard limit first to save ourselves some time
        if (currentCount >= hardUserLimit) {
            LOG.warn(
                "LICENCE_HARD_CONNECTION_LIMIT_EXCEEDED",
                sessionType,
                hardUserLimit,
                extraMessage);
            return false;
        }

        final int softUserLimit = getSoftLimit(licence);
        final boolean isBreached = currentCount > softUserLimit;
        // getAndSet stores the current state, so the flag clears once the count drops back to the
        // soft limit, and a later breach logs again. Being atomic, only one of several concurrent
        // callers sees the false-to-true change and logs it. A refusal at the hard limit returns
        // before this line and leaves the flag unchanged.
        final boolean wasBreached = softLimitBreached.getAndSet(isBreached);

        //Only print the soft limit message if it wasn't already breached
        if (isBreached && !wasBreached) {
            LOG.warn(
                "LICENCE_SOFT_CONNECTION_LIMIT_EXCEEDED",
                sessionType,
                softUserLimit,
                hardUserLimit,
                extraMessage);
        }

        return true;
    }

    /**
     * Returns the number of client sessions.
     *
     * @return The count
     */
    protected abstract int getSessionCount();

    /**
     * Returns the soft limit.
     *
     * @param licence The current licence information
     *
     * @return The soft limit
     */
    protected abstract int getSoftLimit(LicenceQuery licence);

    /**
     * Returns the hard limit.
     *
     * @param licence The current licence information
     *
     * @return The hard limit
     */
    protected abstract int getHardLimit(LicenceQuery licence);
    /**
     * Returns the number of remote client sessions.
     *
     * @return The count
     */
    protected abstract int getRemoteSessionCount();

    /**
     * Returns the remote soft limit.
     *
     * @param licence The current licence information
     *
     * @return The soft limit
     */
    protected abstract int getRemoteSoftLimit(LicenceQuery licence);

    /**
     * Returns the remote hard limit.
     *
     * @param licence The current licence information
     *
     * @return The hard limit
     */
    protected abstract int getRemoteHardLimit(LicenceQuery licence);

    /**
     * Returns a string describing any additional information.
     *
     * @return The additional information or an empty string if none
     */
    protected abstract String getAdditionalInformation();
}
