/*
 * Encodes a system principal as its name, its assigned roles and a boolean flag, followed by the
 * locking principal's name only when the flag is true. readUnchecked reads the flag and reads the
 * name only when the flag is set. Otherwise the locking principal stays null, so a principal with
 * no lock costs just the flag.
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
 * {@link Serialiser} for {@link SystemPrincipal} for protocol 17.
 */
@Immutable
@CommandSerialiser(spec = "protocol17-system-principal", valueType = SystemPrincipal.class)
public final class Protocol17SystemPrincipalSerialiser
    extends AbstractSerialiser<SystemPrincipal> {

    @Override
    public void write(OutputStream out, SystemPrincipal value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeStrings(out, value.getAssignedRoles());

        // The flag tells the reader whether a name follows; without it, the reader could not tell
        // a locking name from whatever value comes next in the stream.
        boolean hasLock = value.getLockingPrincipal().isPresent();
        EncodedDataCodec.writeBoolean(out, hasLock);
        if (hasLock) {
            EncodedDataCodec.writeString(out, value.getLockingPrincipal().get());
        }
    }

    @Override
    protected SystemPrincipal readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final Set<String> roles = ImmutableSet.from(EncodedDataCodec.readStrings(in));

        // Stays null when the flag was false and is passed to SystemPrincipalImpl as it is.
        String lockingPrincipal = null;
        boolean hasLock = EncodedDataCodec.readBoolean(in);
        if (hasLock) {
            lockingPrincipal = EncodedDataCodec.readString(in);
        }

        return new SystemPrincipalImpl(name, roles, lockingPrincipal);
    }
}
