/*
 * Supplies the counts and limits that AbstractConnectionLicenseChecks compares when deciding
 * whether a new connection may be created. Ordinary sessions are counted against the licence's
 * soft and hard connection limits, and remote server sessions against the remote limits. Counts
 * are read live from ClientSessions whenever a check needs them, and limits come from the licence
 * that the base class passes in.
 */
package com.dortaria.diffusion.clients.license;

import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.licence.LicenceQuery;

import net.jcip.annotations.Immutable;

/**
 * Tests programmatic licence limits.
 */
@Immutable
public final class ConnectionLicenseChecksImpl extends AbstractConnectionLicenseChecks
{

    //The various request sessions
    private final ClientSessions clientSessions;


    /**
     * Constructor.
     *
     * @param clientSessions The client sessions
     * @param licence        The licence details
     */
    public ConnectionLicenseChecksImpl(ClientSessions clientSessions, LicenceQuery licence)
    {
        // These two strings are the session type names that the base class puts into its
        // limit-exceeded warnings.
        super("Connection", "Inbound remote connection", licence);
        this.clientSessions = clientSessions;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getSessionCount()
    {
        // When the hard limit is zero or less, the base class never asks for this count.
        return clientSessions.getNumberOfConnectedSessions();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getSoftLimit(LicenceQuery licence)
    {
        return licence.getSoftConnectionLimit();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHardLimit(LicenceQuery licence)
    {
        return licence.getHardConnectionLimit();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getRemoteSessionCount()
    {
        return clientSessions.getNumberOfConnectedRemoteServerSessions();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getRemoteSoftLimit(LicenceQuery licence)
    {
        return licence.getRemoteSoftConnectionLimit();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getRemoteHardLimit(LicenceQuery licence)
    {
        return licence.getRemoteHardConnectionLimit();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAdditionalInformation()
    {
        // Empty, so the limit warnings carry no extra detail.
        return "";
    }
}
