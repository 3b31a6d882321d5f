/*
 * Encodes a GlobalPermissionsSet as a collection of single bytes, one per permission, using
 * RoleSerialiser's protocol 16 global permission converter for each enum-to-byte mapping. Reading
 * collects the decoded permissions into an EnumSet, and writing passes the set's permissions back
 * through the same converter, so both directions depend on one shared byte mapping.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import net.jcip.annotations.Immutable;

/**
 *
 * A {@link com.dortaria.diffusion.io.serialisation.Serialiser} for a {@link GlobalPermissionsSet}
 *
 *
 */
@Immutable
@CommandSerialiser(spec="protocol16-global-permission-set", valueType=GlobalPermissionsSet.class)
public final class GlobalPermissionsSetSerialiser
        extends AbstractSerialiser<GlobalPermissionsSet> {
    @Override
    protected GlobalPermissionsSet readUnchecked(InputStream in) throws IOException {
        // The factory ignores its argument and always starts from an empty EnumSet, so a
        // permission byte that appears twice collapses to one entry.
        return new GlobalPermissionsSet(
                EncodedDataCodec.readCollection(
                        in,
                        x -> EnumSet.noneOf(GlobalPermission.class),
                        GlobalPermissionsSetSerialiser::readPermission));
    }

    @Override
    public void write(OutputStream out, GlobalPermissionsSet value) throws IOException {
        EncodedDataCodec.writeCollection(
                out,
                GlobalPermissionsSetSerialiser::writePermisssion,
                value.getPermissions());
    }

    /**
     * Reads exactly one byte and maps it to a permission; what happens on an unmapped byte is left
     * to the converter.
     */
    private static GlobalPermission readPermission(InputStream in) throws IOException {
        return RoleSerialiser.PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }

    private static void writePermisssion(OutputStream out, GlobalPermission permission) throws IOException {
        EncodedDataCodec.writeByte(out, RoleSerialiser.PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER.toByte(permission));
    }
}
