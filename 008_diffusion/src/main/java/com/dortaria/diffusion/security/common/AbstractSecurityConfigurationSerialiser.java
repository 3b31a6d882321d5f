/*
 * Serialises a security configuration in a fixed order: the anonymous-session roles, then the
 * named-session roles, then the role list through the supplied RoleSerialiser, then an
 * isolated-paths section handled by the overridable writeIsolatedPaths and readIsolatedPaths
 * hooks. readUnchecked reads the fields back in exactly that order, so write and readUnchecked
 * must change together. Here the hooks write nothing and read an empty set, so subclasses decide
 * whether the isolated-paths section is present in the encoding.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link SecurityConfiguration}.
 *
 */
@Immutable
abstract class AbstractSecurityConfigurationSerialiser
    extends AbstractSerialiser<SecurityControl.SecurityConfiguration> {

    /**
     * Used by both write and readUnchecked, so roles are encoded and decoded in the same format;
     * subclasses reach it through roleSerialiser().
     */
    private final RoleSerialiser theRoleSerialiser;

    /**
     * Constructor.
     */
    protected AbstractSecurityConfigurationSerialiser(
        RoleSerialiser roleSerialiser) {
        theRoleSerialiser = roleSerialiser;
    }

    /**
     * Gets the {@link RoleSerialiser}.
     *
     * @return the {@link RoleSerialiser}
     */
    protected final RoleSerialiser roleSerialiser() {
        return theRoleSerialiser;
    }

    @Override
    public final void write(
        OutputStream out,
        SecurityControl.SecurityConfiguration value) throws IOException {

        EncodedDataCodec.writeStrings(out, value.getRolesForAnonymousSessions());
        EncodedDataCodec.writeStrings(out, value.getRolesForNamedSessions());
        EncodedDataCodec.writeCollection(out, theRoleSerialiser, value.getRoles());
        writeIsolatedPaths(out, value.getIsolatedPaths());
    }

    @Override
    protected final SecurityControl.SecurityConfiguration readUnchecked(InputStream in)
        throws IOException {

        // Java evaluates constructor arguments left to right, which is what makes these reads
        // follow the order that write used.
        return new SecurityConfigurationImpl(
            ImmutableSet.from(EncodedDataCodec.readStrings(in)),
            ImmutableSet.from(EncodedDataCodec.readStrings(in)),
            EncodedDataCodec.readList(in, theRoleSerialiser),
            readIsolatedPaths(in)
        );
    }

    /**
     * Hook that writes nothing here, so in this base encoding the stream ends after the role list.
     */
    protected void writeIsolatedPaths(OutputStream out, Set<String> paths) throws IOException {
    }

    /**
     * Matches the empty write hook: nothing is consumed from the stream and the paths come back as
     * an empty set.
     */
    protected Set<String> readIsolatedPaths(InputStream in) throws IOException {
        return ImmutableSet.empty();
    }

}
