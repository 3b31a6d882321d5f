/*
 * Encodes a role as its name, its global permission set, its default topic permission set, its
 * per-topic permission map and its included role names, in that order, and reads them back in the
 * same order into a RoleImpl. Each permission set is framed as a 32-bit count followed by one byte
 * per permission, with the byte chosen by one of two private enum converters. The topic map is a
 * count followed by, for each topic, its name and its permission set.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl.Role;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.TopicPermission;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Role} serialiser.
 *
 *
 */
@Immutable
@CommandSerialiser(spec = "role",
    valueType = Role.class)
public final class RoleSerialiser extends AbstractSerialiser<Role> {

    /**
     * Both converters are static and shared by every instance, because the static helpers below
     * use them directly.
     */
    private static final GlobalPermissionConverter GLOBAL_PERMISSION_CONVERTER =
        new GlobalPermissionConverter();

    private static final TopicPermissionConverter TOPIC_PERMISSION_CONVERTER =
        new TopicPermissionConverter();

    /**
     * Constructor.
     */
    public RoleSerialiser() {
        super(Role.class);
    }

    @Override
    public void write(OutputStream out, Role role) throws IOException {
        // The field order here is the wire format and must match the argument order in
        // readUnchecked.
        EncodedDataCodec.writeString(out, role.getName());
        writeEnumSet(out, GLOBAL_PERMISSION_CONVERTER, role.getGlobalPermissions());
        writeEnumSet(out, TOPIC_PERMISSION_CONVERTER, role.getDefaultTopicPermissions());
        writeTopicPermissions(out, role.getTopicPermissions());
        writeStrings(out, role.getIncludedRoles());
    }

    @Override
    protected Role readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, and that is what reads the fields in the order
        // write produced them.
        return new RoleImpl(
                EncodedDataCodec.readString(in),
                readEnumSet(in, GLOBAL_PERMISSION_CONVERTER),
                readEnumSet(in, TOPIC_PERMISSION_CONVERTER),
                readTopicPermissions(in),
                readStrings(in));
    }

    private static void writeTopicPermissions(
        OutputStream out, Map<String, Set<TopicPermission>> topicPermissions) throws IOException {

        // For a map whose topic "a" holds {READ_TOPIC}, the output is 1, then "a", then 1, then
        // 0x00.
        EncodedDataCodec.writeInt32(out, topicPermissions.size());
        for (Map.Entry<String, Set<TopicPermission>> entry : topicPermissions.entrySet()) {
            EncodedDataCodec.writeString(out, entry.getKey());
            writeEnumSet(out, TOPIC_PERMISSION_CONVERTER, entry.getValue());
        }
    }

    /**
     * Keys are read as they were written. If a key occurs twice, put keeps the later set. A
     * negative count makes the loop run zero times and yields an empty map rather than an error.
     */
    private static Map<String, Set<TopicPermission>> readTopicPermissions(InputStream in) throws IOException {
        final int n = EncodedDataCodec.readInt32(in);
        Map<String, Set<TopicPermission>> topicPermissions = new HashMap<>();

        for (int i = 0; i < n; i++) {
            topicPermissions.put(EncodedDataCodec.readString(in), readEnumSet(in, TOPIC_PERMISSION_CONVERTER));
        }

        return topicPermissions;
    }

    /**
     * Set iteration order decides the byte order. The reader collects the values into a HashSet,
     * so that order carries no meaning.
     */
    private static <T extends Enum<T>> void writeEnumSet(OutputStream out, EnumConverter<T> converter, Set<T> enums)
        throws IOException {
        EncodedDataCodec.writeInt32(out, enums.size());
        for (T t : enums) {
            EncodedDataCodec.writeByte(out, converter.toByte(t));
        }
    }

    private static <T extends Enum<T>> Set<T> readEnumSet(InputStream in,
        EnumConverter<T> converter) throws IOException {

        // As with the topic map, a negative count gives an empty set. Repeated permission bytes
        // collapse into one entry.
        final int n = EncodedDataCodec.readInt32(in);
        Set<T> enums = new HashSet<>();

        for (int i = 0; i < n; i++) {
            enums.add(converter.fromByte(EncodedDataCodec.readByte(in)));
        }

        return enums;
    }

    /**
     * The codes 0x00 to 0x07 are fixed per constant rather than taken from ordinals, so adding or
     * reordering enum constants leaves existing codes unchanged. A constant without a case throws
     * IllegalArgumentException when written.
     */
    private static final class GlobalPermissionConverter extends EnumConverter<GlobalPermission> {

        private GlobalPermissionConverter() {
            super(GlobalPermission.class, new ByteValues<GlobalPermission>() {
                @Override
                public byte value(final GlobalPermission input) {
                    switch (input) {
                    case AUTHENTICATE:
                        return 0x00;
                    case VIEW_SESSION:
                        return 0x01;
                    case MODIFY_SESSION:
                        return 0x02;
                    case REGISTER_HANDLER:
                        return 0x03;
                    case VIEW_SERVER:
                        return 0x04;
                    case CONTROL_SERVER:
                        return 0x05;
                    case VIEW_SECURITY:
                        return 0x06;
                    case MODIFY_SECURITY:
                        return 0x07;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }

    /**
     * Uses the same scheme as the global converter, with codes 0x00 to 0x05. The two code ranges
     * overlap, so a byte has meaning only together with the converter that reads it.
     */
    private static final class TopicPermissionConverter extends EnumConverter<TopicPermission> {

        private TopicPermissionConverter() {
            super(TopicPermission.class, new ByteValues<TopicPermission>() {
                @Override
                public byte value(final TopicPermission input) {
                    switch (input) {
                    case READ_TOPIC:
                        return 0x00;
                    case UPDATE_TOPIC:
                        return 0x01;
                    case MODIFY_TOPIC:
                        return 0x02;
                    case SEND_TO_MESSAGE_HANDLER:
                        return 0x03;
                    case SEND_TO_SESSION:
                        return 0x04;
                    case SELECT_TOPIC:
                        return 0x05;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }

}
