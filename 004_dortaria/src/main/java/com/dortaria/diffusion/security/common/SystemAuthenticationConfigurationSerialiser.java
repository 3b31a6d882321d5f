/*
 * Encodes a system authentication configuration as its principals, one byte for the anonymous
 * connection action, and the anonymous-session roles, in that order, and reads them back in the
 * same order. Each principal goes through the injected SystemPrincipalSerialiser, and the action
 * goes through a private enum-to-byte converter. Trusted client proposed properties are not
 * written. A read result is built with the three-argument constructor, which supplies an empty map
 * for them, so those properties do not survive a write and read.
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
 * The serialiser for {@link SystemAuthenticationConfigurationImpl}.
 *
 *
 */
@Immutable
@CommandSerialiser(
    spec = "system-authentication-configuration",
    valueType = SystemAuthenticationConfiguration.class)
public final class SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    /**
     * Translates between the anonymous connection action and the single byte that stands for it on
     * the wire, in both write and readUnchecked.
     */
    private final ActionConverter
        actionConverter = new ActionConverter();

    private final SystemPrincipalSerialiser principalSerialiser;

    /**
     * Constructor.
     */
    public SystemAuthenticationConfigurationSerialiser(
        SystemPrincipalSerialiser p) {
        super(SystemAuthenticationConfiguration.class);
        principalSerialiser = p;
    }

    @Override
    public void write(
            OutputStream out,
            SystemAuthenticationConfiguration value) throws
            IOException {
        writeCollection(out, principalSerialiser, value.getPrincipals());
        // The action takes exactly one byte, placed between the principals and the roles, and the
        // reader expects it at that position.
        EncodedDataCodec.writeByte(
            out, this.actionConverter.toByte(value.getAnonymousAction()));
        writeStrings(out, value.getRolesForAnonymousSessions());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(InputStream in)
        throws IOException {

        // Reading follows the write order exactly: principals, then the action byte, then the
        // roles. Reordering these statements would misread the stream.
        List<SystemPrincipal> principals = readList(in, principalSerialiser);
        AnonymousConnectionAction action =
            this.actionConverter.fromByte(EncodedDataCodec.readByte(in));
        Set<String> roles = ImmutableSet.from(readStrings(in));
        return new SystemAuthenticationConfigurationImpl(principals,
                                                         action,
                                                         roles);
    }

    /**
     * Each action has an explicit code: ALLOW is 0x00, DENY is 0x01 and ABSTAIN is 0x02. Because
     * of this, reordering the enum constants leaves the encoding unchanged, while changing a code
     * breaks agreement with data encoded under the old one. An action without a case makes value
     * throw IllegalArgumentException.
     */
    private static final class ActionConverter
        extends EnumConverter<AnonymousConnectionAction> {
        private ActionConverter() {
            super(AnonymousConnectionAction.class,
                new ByteValues<AnonymousConnectionAction>() {
                    @Override
                    public byte value(AnonymousConnectionAction input) {
                        switch (input) {
                            case ALLOW:
                                return 0x00;
                            case DENY:
                                return 0x01;
                            case ABSTAIN:
                                return 0x02;
                        default:
                            throw new IllegalArgumentException();
                        }
                    }
                });
            }
    }
}
