/*
 * Converts Role values to and from a byte stream in a fixed field order: name, global permissions,
 * default path permissions, a map from path to permissions, included role names, and, in some
 * variants, a locking principal. The static factories differ only in the two permission converters
 * and in whether the locking-principal field is written and read. Reading mirrors writing field by
 * field, so both ends of a stream must use the same factory variant or every field after the first
 * mismatch is misread. Instances hold only final fields set at construction.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl.Role;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Role} implementations.
 */
@Immutable
public final class RoleSerialiser extends AbstractSerialiser<Role> {

    /**
     * Every path permission gets its own code in both directions, 0x00 to 0x0b, so EXPOSE_BRANCH
     * is written as 0x0b and read back unchanged.
     */
    public static final EnumConverter<PathPermission> PROTOCOL_22_PATH_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(PathPermission.class)
            .bimap((byte) 0x00, PathPermission.READ_TOPIC)
            .bimap((byte) 0x01, PathPermission.UPDATE_TOPIC)
            .bimap((byte) 0x02, PathPermission.MODIFY_TOPIC)
            .bimap((byte) 0x03, PathPermission.SEND_TO_MESSAGE_HANDLER)
            .bimap((byte) 0x04, PathPermission.SEND_TO_SESSION)
            .bimap((byte) 0x05, PathPermission.SELECT_TOPIC)
            .bimap((byte) 0x06, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
            .bimap((byte) 0x07, PathPermission.EDIT_TIME_SERIES_EVENTS)
            .bimap((byte) 0x08, PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
            .bimap((byte) 0x09, PathPermission.ACQUIRE_LOCK)
            .bimap((byte) 0x0a, PathPermission.UNKNOWN_PATH_PERMISSION)
            .bimap((byte) 0x0b, PathPermission.EXPOSE_BRANCH)
            .build();

    /**
     * All eleven global permissions map both ways to codes 0x00 to 0x0a; the protocol 16, 17 and
     * 22 factories share it.
     */
    public static final EnumConverter<GlobalPermission> PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER =
            new EnumConverter.Builder<>(GlobalPermission.class)
                .bimap((byte) 0x00, GlobalPermission.AUTHENTICATE)
                .bimap((byte) 0x01, GlobalPermission.VIEW_SESSION)
                .bimap((byte) 0x02, GlobalPermission.MODIFY_SESSION)
                .bimap((byte) 0x03, GlobalPermission.REGISTER_HANDLER)
                .bimap((byte) 0x04, GlobalPermission.VIEW_SERVER)
                .bimap((byte) 0x05, GlobalPermission.CONTROL_SERVER)
                .bimap((byte) 0x06, GlobalPermission.VIEW_SECURITY)
                .bimap((byte) 0x07, GlobalPermission.MODIFY_SECURITY)
                .bimap((byte) 0x08, GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
                .bimap((byte) 0x09, GlobalPermission.READ_TOPIC_VIEWS)
                .bimap((byte) 0x0a, GlobalPermission.MODIFY_TOPIC_VIEWS)
                .build();

    /**
     * Path permissions introduced after protocol 14 are written as
     * {@link PathPermission#UNKNOWN_PATH_PERMISSION}.
     */
    public static final EnumConverter<PathPermission> PROTOCOL_14_PATH_PERMISSION_CONVERTER =
            new EnumConverter.Builder<>(PathPermission.class)
                .bimap((byte) 0x00, PathPermission.READ_TOPIC)
                .bimap((byte) 0x01, PathPermission.UPDATE_TOPIC)
                .bimap((byte) 0x02, PathPermission.MODIFY_TOPIC)
                .bimap((byte) 0x03, PathPermission.SEND_TO_MESSAGE_HANDLER)
                .bimap((byte) 0x04, PathPermission.SEND_TO_SESSION)
                .bimap((byte) 0x05, PathPermission.SELECT_TOPIC)
                .bimap((byte) 0x06, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
                .bimap((byte) 0x07, PathPermission.EDIT_TIME_SERIES_EVENTS)
                .bimap((byte) 0x08, PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
                .bimap((byte) 0x09, PathPermission.ACQUIRE_LOCK)
                .bimap((byte) 0x0a, PathPermission.UNKNOWN_PATH_PERMISSION)
                .map(PathPermission.EXPOSE_BRANCH, (byte) 0x0a)
                .build();

    /**
     * Used both to write and to read the set of global permissions.
     */
    private final EnumConverter<GlobalPermission> globalPermissionConverter;
    /**
     * Used for the default path permissions and for every value set in the path permissions map.
     */
    private final EnumConverter<PathPermission> topicPermissionConverter;
    /**
     * Runs last in write, after the included roles; the two-argument constructor supplies a writer
     * that emits nothing.
     */
    private final LockedPrincipalWriter lockingPrincipalWriter;
    /**
     * Supplies the last constructor argument of RoleImpl in readUnchecked; the two-argument
     * constructor supplies a reader that returns null without consuming bytes.
     */
    private final LockedPrincipalReader lockingPrincipalReader;

    /**
     * Create a RoleSerialiser that can only write protocol up to version 14.
     * Enums that were introduced after this version are converted to be 'Unknown'
     * @return A new serialiser.
     */
    static RoleSerialiser createProtocol14RoleSerialiser() {
        // READ_TOPIC_VIEWS and MODIFY_TOPIC_VIEWS are mapped one way onto 0x08, the code bimapped
        // to UNKNOWN_GLOBAL_PERMISSION, so a role holding MODIFY_TOPIC_VIEWS is written as 0x08
        // and reads back as UNKNOWN_GLOBAL_PERMISSION.
        return new RoleSerialiser(
                new EnumConverter.Builder<>(GlobalPermission.class)
                    .bimap((byte) 0x00, GlobalPermission.AUTHENTICATE)
                    .bimap((byte) 0x01, GlobalPermission.VIEW_SESSION)
                    .bimap((byte) 0x02, GlobalPermission.MODIFY_SESSION)
                    .bimap((byte) 0x03, GlobalPermission.REGISTER_HANDLER)
                    .bimap((byte) 0x04, GlobalPermission.VIEW_SERVER)
                    .bimap((byte) 0x05, GlobalPermission.CONTROL_SERVER)
                    .bimap((byte) 0x06, GlobalPermission.VIEW_SECURITY)
                    .bimap((byte) 0x07, GlobalPermission.MODIFY_SECURITY)
                    .bimap((byte) 0x08, GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
                    .map(GlobalPermission.READ_TOPIC_VIEWS, (byte) 0x08)
                    .map(GlobalPermission.MODIFY_TOPIC_VIEWS, (byte) 0x08)
                    .build(),
                    PROTOCOL_14_PATH_PERMISSION_CONVERTER);
    }

    /**
     * Create a RoleSerialiser for protocol version 16, without locking principals.
     * @return A new serialiser.
     */
    static RoleSerialiser createProtocol16RoleSerialiser() {
        // Writes all global permissions with their own codes but still folds EXPOSE_BRANCH into
        // 0x0a, and writes no locking-principal field.
        return new RoleSerialiser(
                PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
                    PROTOCOL_14_PATH_PERMISSION_CONVERTER);
    }

    /**
     * Same converters as the protocol 16 variant, plus the presence flag and optional
     * locking-principal string after the included roles.
     */
    static RoleSerialiser createProtocol17RoleSerialiser() {
        return new RoleSerialiser(
                PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
                PROTOCOL_14_PATH_PERMISSION_CONVERTER,
                RoleSerialiser::writeLockedPrincipal,
                RoleSerialiser::readLockedPrincipal);
    }

    /**
     * Differs from the protocol 17 variant only in the path converter, which gives EXPOSE_BRANCH
     * its own code 0x0b.
     */
    static RoleSerialiser createProtocol22RoleSerialiser() {
        return new RoleSerialiser(
                PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
                PROTOCOL_22_PATH_PERMISSION_CONVERTER,
                RoleSerialiser::writeLockedPrincipal,
                RoleSerialiser::readLockedPrincipal);
    }

    private RoleSerialiser(
            EnumConverter<GlobalPermission> globalPermissionConverter,
            EnumConverter<PathPermission> topicPermissionConverter) {
        // With these no-op lambdas the encoding ends after the included roles, and every read role
        // gets a null locking principal.
        this(globalPermissionConverter,
                topicPermissionConverter,
                (out, role) -> { },
                in -> null);
    }

    private RoleSerialiser(
            EnumConverter<GlobalPermission> globalPermissionConverter,
            EnumConverter<PathPermission> topicPermissionConverter,
            LockedPrincipalWriter lockingPrincipalWriter,
            LockedPrincipalReader lockingPrincipalReader) {
        this.globalPermissionConverter = globalPermissionConverter;
        this.topicPermissionConverter = topicPermissionConverter;
        this.lockingPrincipalWriter = lockingPrincipalWriter;
        this.lockingPrincipalReader = lockingPrincipalReader;
    }

    @Override
    public void write(OutputStream out, Role value)
            throws IOException {
        // This order is the wire layout; readUnchecked must consume the same fields in the same
        // sequence.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeEnums(out, globalPermissionConverter, value.getGlobalPermissions());
        EncodedDataCodec.writeEnums(out, topicPermissionConverter, value.getDefaultPathPermissions());
        writePathPermissionsMap(out, value.getPathPermissions());
        EncodedDataCodec.writeStrings(out, value.getIncludedRoles());
        // Appended last, so the variants that omit it produce the same bytes up to this point.
        lockingPrincipalWriter.write(out, value);
    }

    @Override
    protected Role readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, which is what makes these reads
        // consume fields in the order write produced them; reordering the arguments would change
        // the wire layout.
        return new RoleImpl(
                EncodedDataCodec.readString(in),
                readGlobalPermissions(in),
                readPathPermissions(in),
                readPathPermissionsMap(in),
                ImmutableSet.from(EncodedDataCodec.readStrings(in)),
                lockingPrincipalReader.read(in));
    }

    /**
     * Writes a permission set with this instance's path converter; writePathPermissionsMap passes
     * it as the value writer.
     */
    void writePathPermissions(OutputStream out, Set<PathPermission> ps)
            throws IOException {
        EncodedDataCodec.writeEnums(out, topicPermissionConverter, ps);
    }

    void writePathPermissionsMap(OutputStream out, Map<String, Set<PathPermission>> topicPermissions)
            throws IOException {
        // Each entry is a path string followed by its permission set, encoded with the same
        // converter as the default permissions.
        EncodedDataCodec.writeMap(out,
                EncodedDataCodec::writeString,
                this::writePathPermissions,
                topicPermissions);
    }

    private Set<GlobalPermission> readGlobalPermissions(InputStream in)
            throws IOException {
        // Wrapped as unmodifiable so callers of the built role cannot change the decoded set.
        return Collections.unmodifiableSet(
                EncodedDataCodec.readEnumSet(GlobalPermission.class, in, globalPermissionConverter));
    }

    Set<PathPermission> readPathPermissions(InputStream in)
            throws IOException {
        // Also the value reader for readPathPermissionsMap, so map values and default permissions
        // decode identically.
        return Collections.unmodifiableSet(
                EncodedDataCodec.readEnumSet(PathPermission.class, in, topicPermissionConverter));
    }

    Map<String, Set<PathPermission>> readPathPermissionsMap(InputStream in)
            throws IOException {
        // Mirrors writePathPermissionsMap: string keys, then permission sets read with this
        // instance's path converter.
        return EncodedDataCodec.readMap(in,
                EncodedDataCodec::readString,
                this::readPathPermissions);
    }

    /**
     * Writes a boolean presence flag, then the string only when present; an empty Optional
     * produces the single false flag.
     */
    private static void writeLockedPrincipal(OutputStream out, Role role) throws IOException {
        Optional<String> lockingPrincipal = role.getLockingPrincipal();
        if (lockingPrincipal.isPresent()) {
            EncodedDataCodec.writeBoolean(out, true);
            EncodedDataCodec.writeString(out, lockingPrincipal.get());
        }
        else {
            EncodedDataCodec.writeBoolean(out, false);
        }
    }

    private static String readLockedPrincipal(InputStream in) throws IOException {
        // A false flag yields null after consuming only the flag byte, matching the shape
        // writeLockedPrincipal produces.
        return EncodedDataCodec.readBoolean(in)
                ? EncodedDataCodec.readString(in)
                : null;
    }

    /**
     * Narrows WriteSerialiser to Role so a lambda or a method reference can fill the
     * locking-principal writer slot.
     */
    @FunctionalInterface
    private interface LockedPrincipalWriter extends WriteSerialiser<Role> {
    }

    /**
     * Narrows ReadSerialiser to String so a lambda or a method reference can fill the
     * locking-principal reader slot.
     */
    @FunctionalInterface
    private interface LockedPrincipalReader extends ReadSerialiser<String> {
    }
}
