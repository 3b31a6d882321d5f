package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityControl.SecurityConfiguration} for protocol
 * 18: roles with their locking principals, followed by the isolated paths.
 */
@Immutable
@CommandSerialiser(spec = "protocol18-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol18SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser2 {

    /**
     * Constructor.
     */
    public Protocol18SecurityConfigurationSerialiser() {
        super(RoleSerialiser.createProtocol17RoleSerialiser());
    }
}
