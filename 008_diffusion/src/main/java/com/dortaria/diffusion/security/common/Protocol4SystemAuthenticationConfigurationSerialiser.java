/*
 * Encodes a system authentication configuration as the principal list, then one byte for the
 * anonymous connection action, then the anonymous-session roles, and reads them back in the same
 * order. Each principal goes through the Protocol4SystemPrincipalSerialiser, which carries only
 * name and roles, so no locking principal is encoded here. readUnchecked rebuilds the result as a
 * SystemAuthenticationConfigurationImpl from the three decoded parts.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link SystemAuthenticationConfiguration}.
 */
@Immutable
@CommandSerialiser(spec = "protocol4-system-authentication-configuration", valueType = SystemAuthenticationConfiguration.class)
public final class Protocol4SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    /**
     * Two-way mapping between the action and its wire byte: 0 is ALLOW, 1 is DENY and 2 is
     * ABSTAIN. For example, ALLOW is written as byte 0 and read back from it. The numbers define
     * the encoding, so changing one changes the format.
     */
    private static final EnumConverter<AnonymousConnectionAction> ACTION_CONVERTER =
        new EnumConverter.Builder<>(AnonymousConnectionAction.class)
        .bimap(0, AnonymousConnectionAction.ALLOW)
        .bimap(1, AnonymousConnectionAction.DENY)
        .bimap(2, AnonymousConnectionAction.ABSTAIN)
        .build();

    /**
     * Delegate for every element of the principal list, used in both directions.
     */
    private final Protocol4SystemPrincipalSerialiser principalSerialiser;

    /**
     * Constructor.
     *
     * @param principalSerialiser the protocol4-system-principal serialiser
     */
    public Protocol4SystemAuthenticationConfigurationSerialiser(
        Protocol4SystemPrincipalSerialiser principalSerialiser) {

        this.principalSerialiser = principalSerialiser;
    }

    @Override
    public void write(OutputStream out, SystemAuthenticationConfiguration value) throws IOException {
        // writeCollection applies the principal serialiser to each principal, and readUnchecked
        // uses readList with the same serialiser so that the element format matches.
        EncodedDataCodec.writeCollection(out, principalSerialiser, value.getPrincipals());
        EncodedDataCodec.writeByte(out, ACTION_CONVERTER.toByte(value.getAnonymousAction()));
        EncodedDataCodec.writeStrings(out, value.getRolesForAnonymousSessions());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(InputStream in) throws IOException {
        final List<SystemPrincipal> principals = EncodedDataCodec.readList(in, principalSerialiser);
        // Read second because the action byte is written second; for example, a byte of 1 yields
        // DENY.
        final AnonymousConnectionAction action = ACTION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        // Roles are the last field, so nothing of this value remains in the stream after this
        // read.
        final Set<String> roles = ImmutableSet.from(EncodedDataCodec.readStrings(in));

        return new SystemAuthenticationConfigurationImpl(principals, action, roles);
    }
}
