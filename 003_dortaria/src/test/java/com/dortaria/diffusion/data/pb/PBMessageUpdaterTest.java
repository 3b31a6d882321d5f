/*
 * Builds a one-field message type in memory and checks that, after an update of its repeated
 * string field, the base list equals the update's list, whether elements change or the list
 * shrinks.
 */
package com.dortaria.diffusion.data.pb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An update of a repeated string field, applied as a Protocol Buffer topic applies it, leaves the
 * base equal to the update.
 */
class PBMessageUpdaterTest {

    /**
     * The descriptor is built from an in-memory file description, so no generated message classes
     * are needed.
     */
    private final Descriptors.Descriptor theDescriptor = descriptor();

    private final Descriptors.FieldDescriptor theTags = theDescriptor.findFieldByName("tags");

    @Test
    void unchangedElementStaysInTheBase() throws Exception {
        final PBMessageUpdater updater =
            new PBMessageUpdater(theDescriptor, tags("a", "b"), false, "<DEL>");

        // Position 0 holds "a" in both lists and position 1 changes from "b" to "c", so the base
        // must end as [a, c].
        updater.update(tags("a", "c"));

        assertEquals(List.of("a", "c"), updater.getBaseMessage().getField(theTags));
    }

    @Test
    void shorterListReplacesTheBaseList() throws Exception {
        final PBMessageUpdater updater =
            new PBMessageUpdater(theDescriptor, tags("a", "b"), false, "<DEL>");

        // The update has one element against the base's two, so the second base element must be
        // dropped rather than kept.
        updater.update(tags("a"));

        assertEquals(List.of("a"), updater.getBaseMessage().getField(theTags));
    }

    /**
     * Builds an Item whose tags hold the given values in order; with no values the list is empty.
     */
    private Message tags(String... values) {
        final DynamicMessage.Builder builder = DynamicMessage.newBuilder(theDescriptor);
        for (String value : values) {
            builder.addRepeatedField(theTags, value);
        }
        return builder.build();
    }

    private static Descriptors.Descriptor descriptor() {
        final FileDescriptorProto file = FileDescriptorProto.newBuilder()
            .setName("item.proto")
            .addMessageType(DescriptorProto.newBuilder()
                .setName("Item")
                .addField(FieldDescriptorProto.newBuilder()
                    .setName("tags")
                    .setNumber(1)
                    .setLabel(FieldDescriptorProto.Label.LABEL_REPEATED)
                    .setType(FieldDescriptorProto.Type.TYPE_STRING)))
            .build();
        try {
            // An empty dependency array is enough because the description refers to no other
            // types.
            return Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[0])
                .findMessageTypeByName("Item");
        }
        catch (Descriptors.DescriptorValidationException ex) {
            // The checked validation exception is rethrown unchecked so this method can serve as a
            // field initialiser.
            throw new IllegalStateException(ex);
        }
    }
}
