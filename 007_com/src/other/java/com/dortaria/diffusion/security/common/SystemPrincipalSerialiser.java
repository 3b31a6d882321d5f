/*
 * Writes a system principal as its name string followed by its assigned role strings, and reads
 * them back in the same order into a new principal whose roles are held in an immutable set. The
 * configuration serialiser also uses it for each entry of its principal list.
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

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SystemPrincipal}.
 *
 */
@Immutable
@CommandSerialiser(spec = "system-principal",
                   valueType = SystemPrincipal.class)
public final class SystemPrincipalSerialiser extends AbstractSerialiser<SystemPrincipal> {

    @Override
    public void write(
        OutputStream out,
        SystemPrincipal value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        // The roles must follow the name because readUnchecked reads the name first.
        writeStrings(out, value.getAssignedRoles());
    }

    @Override
    protected SystemPrincipal readUnchecked(
            InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        return new SystemPrincipalImpl(name, ImmutableSet.from(readStrings(in)));
    }
}
