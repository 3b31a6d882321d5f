/*
 * Encodes a system principal as just its name followed by its assigned roles. readUnchecked reads
 * them back in that order into a SystemPrincipalImpl built from name and roles only. Unlike the
 * protocol 17 principal layout, no lock flag or locking principal is written or read.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link SystemPrincipal} for protocol 4.
 */
@Immutable
@CommandSerialiser(spec = "protocol4-system-principal", valueType = SystemPrincipal.class)
public final class Protocol4SystemPrincipalSerialiser
    extends AbstractSerialiser<SystemPrincipal> {

    @Override
    public void write(OutputStream out, SystemPrincipal value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeStrings(out, value.getAssignedRoles());

    }

    @Override
    protected SystemPrincipal readUnchecked(InputStream in) throws IOException {
        // The name is read first because write puts the name first; reading in any other order
        // would misread the roles.
        final String name = EncodedDataCodec.readString(in);
        final Set<String> roles = ImmutableSet.from(EncodedDataCodec.readStrings(in));
        // Uses the two-argument constructor, so no locking principal is supplied.
        return new SystemPrincipalImpl(name, roles);
    }
}
