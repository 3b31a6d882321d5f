/*
 * Reads and writes a PathPermissionsSet as a set of PathPermission enums, leaving the wire form to
 * EncodedDataCodec.readEnumSet and writeEnums with RoleSerialiser's protocol 14 path permission
 * converter. Both directions use that one converter, so a set written here decodes to the same
 * permissions only when read back with it.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 *
 * A {@link Serialiser} for a {@link PathPermissionsSet}
 *
 *
 */
@Immutable
@CommandSerialiser(spec="protocol14-path-permission-set", valueType=PathPermissionsSet.class)
public final class Protocol14PathPermissionsSetSerialiser
        extends AbstractSerialiser<PathPermissionsSet> {

    @Override
    protected PathPermissionsSet readUnchecked(InputStream in) throws IOException {
        // The codec builds the set from the converter's byte mapping, and the result is wrapped
        // without further checks.
        return new PathPermissionsSet(EncodedDataCodec.readEnumSet(
                PathPermission.class,
                in,
                RoleSerialiser.PROTOCOL_14_PATH_PERMISSION_CONVERTER));
    }

    @Override
    public void write(OutputStream out, PathPermissionsSet value) throws IOException {
        EncodedDataCodec.writeEnums(
                out,
                RoleSerialiser.PROTOCOL_14_PATH_PERMISSION_CONVERTER,
                value.getPermissions());
    }
}
