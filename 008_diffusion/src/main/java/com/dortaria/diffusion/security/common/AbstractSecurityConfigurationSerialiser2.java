/*
 * Adds an isolated-paths section to the security configuration encoding. The paths are written as
 * a string collection after the role list and read back into an ImmutableSet. These overrides
 * replace base hooks that write nothing and return an empty set.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityConfiguration} with isolated paths.
 *
 */
@Immutable
abstract class AbstractSecurityConfigurationSerialiser2
    extends AbstractSecurityConfigurationSerialiser {

    /**
     * Constructor.
     */
    protected AbstractSecurityConfigurationSerialiser2(
        RoleSerialiser roleSerialiser) {
        super(roleSerialiser);
    }

    @Override
    protected void writeIsolatedPaths(OutputStream out, Set<String> paths) throws IOException {
        EncodedDataCodec.writeStrings(out, paths);
    }

    @Override
    protected Set<String> readIsolatedPaths(InputStream in) throws IOException {
        // Reads exactly what writeIsolatedPaths wrote, as the last field of the configuration.
        return ImmutableSet.from(EncodedDataCodec.readStrings(in));
    }
}
