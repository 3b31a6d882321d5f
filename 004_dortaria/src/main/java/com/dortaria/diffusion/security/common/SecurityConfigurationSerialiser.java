/*
 * Encodes a security configuration as three parts in a fixed order: the anonymous-session roles,
 * then the named-session roles, then the role list. Each role is encoded by the injected role
 * serialiser. Reading consumes the parts in the same order and builds a SecurityConfigurationImpl,
 * so write and readUnchecked must always change together.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl.SecurityConfiguration;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The serialiser for {@link SecurityConfigurationImpl}.
 *
 */
@CommandSerialiser(spec = "security-configuration",
    valueType = SecurityConfiguration.class)
public class SecurityConfigurationSerialiser
    extends AbstractSerialiser<SecurityConfiguration> {

    /**
     * Supplied by the constructor and used for every role in both directions, so the framing of
     * each individual role comes from it.
     */
    private final RoleSerialiser theRoleSerialiser;

    /**
     * Constructor.
     * @param roleSerialiser the role serialiser
     */
    public SecurityConfigurationSerialiser(RoleSerialiser roleSerialiser) {
        super(SecurityConfiguration.class);
        theRoleSerialiser = roleSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        SecurityConfiguration value) throws IOException {
        // The order of these three writes is the wire format. readUnchecked takes anonymous roles
        // first, named roles second and roles last, so swapping two writes would make the reader
        // take each list as the other.
        writeStrings(out, value.getRolesForAnonymousSessions());
        writeStrings(out, value.getRolesForNamedSessions());
        writeCollection(out, theRoleSerialiser, value.getRoles());
    }

    @Override
    protected SecurityConfiguration readUnchecked(InputStream in)
        throws IOException {
        // Java evaluates constructor arguments left to right, and that order is what makes the two
        // readStrings calls yield anonymous roles and then named roles. Pulling them into locals
        // in another order would swap the two sets. The roles keep their stream order in the list.
        return
            new SecurityConfigurationImpl(
                ImmutableSet.from(readStrings(in)),
                ImmutableSet.from(readStrings(in)),
                readList(in, theRoleSerialiser),
                ImmutableSet.empty());
    }
}
