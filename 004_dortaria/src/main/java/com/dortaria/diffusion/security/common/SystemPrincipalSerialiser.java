/*
 * Encodes a system principal as its name, a 32-bit role count and then each role name, and decodes
 * the same sequence back into a SystemPrincipalImpl. The role list is framed here by hand with
 * EncodedDataCodec instead of the collection helpers used by the other serialisers.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The serialiser for {@link SystemPrincipalImpl}.
 *
 *
 */
@Immutable
@CommandSerialiser(
    spec = "system-principal",
    valueType = SystemPrincipal.class)
public final class SystemPrincipalSerialiser
    extends AbstractSerialiser<SystemPrincipal> {

    /**
     * Constructor.
     */
    public SystemPrincipalSerialiser() {
        super(SystemPrincipal.class);
    }

    @Override
    public void write(OutputStream out, SystemPrincipal value)
        throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        final Set<String> roles = value.getAssignedRoles();
        // The count must match the number of strings that follow. For roles {"a", "b"} the stream
        // holds the name, then 2, then "a", then "b"; the role order follows the set's iteration
        // order.
        EncodedDataCodec.writeInt32(out, roles.size());
        for (String role : roles) {
            EncodedDataCodec.writeString(out, role);
        }
    }

    @Override
    protected SystemPrincipal readUnchecked(InputStream in)
        throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final int n = EncodedDataCodec.readInt32(in);
        // A negative count can only come from bad input. Without this check the loop below would
        // quietly read zero roles. A count of zero is valid and yields an empty role set.
        if (n < 0) {
            throw new IOException("Invalid role count: " + n);
        }
        final List<String> r = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            r.add(EncodedDataCodec.readString(in));
        }
        return new SystemPrincipalImpl(
            name, ImmutableSet.<String>of(r.toArray(new String[r.size()])));
    }
}
