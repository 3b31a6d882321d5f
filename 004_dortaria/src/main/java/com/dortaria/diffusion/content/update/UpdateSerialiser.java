/*
 * Converts Update commands to and from a byte stream: the first byte names the UpdateRequestType,
 * and that type selects which body follows. write and readUnchecked branch on the same type and
 * must stay mirror images, because the reader depends on fields arriving in exactly the written
 * order. Three private EnumConverter subclasses hold the byte code for each enum value, and
 * content is delegated to the ContentSerialiser given at construction. CONTENT updates carry an
 * action byte, the two ordered paged types carry an operation byte plus content, and the two
 * unordered paged types add an int32 index followed by either content or a second int32.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser of update command.
 */
@CommandSerialiser(spec = "update", valueType = Update.class)
public class UpdateSerialiser extends AbstractSerialiser<Update> {

    /**
     * The converters are built once per serialiser and shared by write and read; the byte values
     * they define are the wire codes, so both ends must agree on them.
     */
    private final UpdateRequestTypeConverter updateRequestTypeConverter;
    private final ActionConverter actionConverter;
    private final OperationTypeConverter operationTypeConverter;
    private final ContentSerialiser theContentSerialiser;

    /**
     * Constructor.
     * 
     * @param contentSerialiser
     *            - {@link ContentSerialiser}
     */
    public UpdateSerialiser(final ContentSerialiser contentSerialiser) {
        super(Update.class);
        updateRequestTypeConverter = new UpdateRequestTypeConverter();
        actionConverter = new ActionConverter();
        operationTypeConverter = new OperationTypeConverter();
        theContentSerialiser = contentSerialiser;
    }

    @Override
    public void write(final OutputStream out, final Update value) throws IOException {
        Update update = value;
        // The cast to UpdateImpl means any Update not derived from it fails with
        // ClassCastException before anything is written.
        UpdateRequestType updateRequestType = ((UpdateImpl) update).getUpdateRequestType();
        EncodedDataCodec.writeByte(out, updateRequestTypeConverter.toByte(updateRequestType));
        switch (updateRequestType) {
        case CONTENT: {
            // Example body for a REPLACE content update: request byte 0, action byte 1, then
            // whatever ContentSerialiser writes for the content.
            ContentUpdate contentUpdate = (ContentUpdate) update;
            EncodedDataCodec.writeByte(out, actionConverter.toByte(contentUpdate.getAction()));
            theContentSerialiser.write(out, contentUpdate.getContent());
            break;
        }
        case PAGED_RECORD_ORDERED:
        // Both ordered paged types share one body layout; only the request byte written above
        // tells record from string on read.
        case PAGED_STRING_ORDERED: {
            writePagedOrdered(out, (PagedUpdate) update);
            break;
        }
        case PAGED_RECORD_UNORDERED:
        case PAGED_STRING_UNORDERED: {
            writePagedUnordered(out, (PagedUpdate) update);
            break;
        }
        default:
            throw new IOException(updateRequestType + " serialisation not supported");
        }
    }

    /**
     * The ordered layout is the operation type byte followed by content, with no index; the
     * operation must be a PagedUpdateContentOperation or the cast throws ClassCastException after
     * the type byte is already out.
     */
    private void writePagedOrdered(final OutputStream out, final PagedUpdate update) throws IOException {
        PagedUpdateOperation operation = update.getOperation();

        EncodedDataCodec.writeByte(out, operationTypeConverter.toByte(operation.getType()));
        PagedUpdateContentOperation contentOperation = (PagedUpdateContentOperation) operation;
        theContentSerialiser.write(out, contentOperation.getContent());
    }

    private void writePagedUnordered(final OutputStream out, final PagedUpdate update) throws IOException {
        PagedUpdateOperation operation = update.getOperation();
        PagedUpdateOperation.OperationType opType = operation.getType();
        EncodedDataCodec.writeByte(out, operationTypeConverter.toByte(opType));
        // REMOVE carries no content, only index then number as two int32 values. Example: a
        // PAGED_STRING_UNORDERED removal with index 3 and number 2 writes request byte 4,
        // operation byte 2, int32 3, int32 2.
        if (opType == PagedUpdateOperation.OperationType.REMOVE) {
            PagedUpdateUnorderedRemoveOperation removeOp = (PagedUpdateUnorderedRemoveOperation) operation;
            EncodedDataCodec.writeInt32(out, removeOp.getIndex());
            EncodedDataCodec.writeInt32(out, removeOp.getNumber());
        } else {
            PagedUpdateUnorderedContentOperation contentOp = (PagedUpdateUnorderedContentOperation) operation;
            EncodedDataCodec.writeInt32(out, contentOp.getIndex());
            theContentSerialiser.write(out, contentOp.getContent());
        }
    }

    @Override
    protected Update readUnchecked(final InputStream in) throws IOException {
        // The first byte picks the branch, and each branch reads its fields in exactly the order
        // write produced them.
        UpdateRequestType updateRequestType = updateRequestTypeConverter.fromByte(EncodedDataCodec.readByte(in));
        switch (updateRequestType) {
        case CONTENT: {
            // Java evaluates constructor arguments left to right, so the action byte is consumed
            // before the content, matching write.
            return new ContentUpdate(
                    actionConverter.fromByte(EncodedDataCodec.readByte(in)),
                    theContentSerialiser.read(in));
        }
        case PAGED_RECORD_ORDERED:
        case PAGED_STRING_ORDERED: {
            return readPagedOrdered(updateRequestType, in);
        }
        case PAGED_RECORD_UNORDERED:
        case PAGED_STRING_UNORDERED: {
            return readPagedUnordered(updateRequestType, in);
        }
        default:
            throw new IOException(updateRequestType + " serialisation not supported");
        }
    }

    /**
     * The operation byte is decoded but not branched on: any operation type is followed by content
     * here, the same layout writePagedOrdered produces.
     */
    private Update readPagedOrdered(final UpdateRequestType updateRequestType, final InputStream in) throws IOException {
        return new PagedUpdate(updateRequestType,
                new PagedUpdateOrderedContentOperation(
                        operationTypeConverter.fromByte(EncodedDataCodec.readByte(in)),
                        theContentSerialiser.read(in)));
    }

    private Update readPagedUnordered(final UpdateRequestType updateRequestType,
            final InputStream in) throws IOException {
        PagedUpdateOperation.OperationType opType = operationTypeConverter.fromByte(EncodedDataCodec
                .readByte(in));
        PagedUpdateOperation operation;
        // The first int32 read becomes the first constructor argument because arguments are
        // evaluated left to right; writePagedUnordered writes getIndex() before getNumber().
        if (opType == PagedUpdateOperation.OperationType.REMOVE) {
            operation = new PagedUpdateUnorderedRemoveOperation(
                    EncodedDataCodec.readInt32(in),
                    EncodedDataCodec.readInt32(in));
        } else {
            // For non-REMOVE types the decoded type is passed through, so ADD and UPDATE share
            // this layout of int32 index then content.
            operation = new PagedUpdateUnorderedContentOperation(
                    opType,
                    EncodedDataCodec.readInt32(in),
                    theContentSerialiser.read(in));
        }
        // The request type is passed in from readUnchecked because the body alone does not say
        // whether the update is record or string.
        return new PagedUpdate(updateRequestType, operation);
    }

    /**
     * {@link EnumConverter} for {@link ContentUpdate.Action}.
     */
    private static final class ActionConverter extends EnumConverter<ContentUpdate.Action> {

        /**
         * Constructor.
         */
        private ActionConverter() {
            // Action wire codes are UPDATE 0, REPLACE 1 and APPLY 2; changing one breaks exchange
            // with any peer using the old mapping.
            super(ContentUpdate.Action.class, new EnumConverter.ByteValues<ContentUpdate.Action>() {

                @Override
                public byte value(final ContentUpdate.Action e) {
                    switch (e) {
                    case APPLY:
                        return 2;
                    case UPDATE:
                        return 0;
                    case REPLACE:
                        return 1;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }

    /**
     * {@link EnumConverter} for {@link PagedUpdateOperation.OperationType}.
     */
    private static final class OperationTypeConverter extends EnumConverter<PagedUpdateOperation.OperationType> {

        /**
         * Constructor.
         */
        private OperationTypeConverter() {
            // Operation type codes are ADD 0, UPDATE 1 and REMOVE 2; once decoded, REMOVE is the
            // type that switches the unordered layout to two int32 values.
            super(PagedUpdateOperation.OperationType.class,
                    new EnumConverter.ByteValues<PagedUpdateOperation.OperationType>() {

                @Override
                public byte value(final PagedUpdateOperation.OperationType e) {
                    switch (e) {
                    case ADD:
                        return 0;
                    case UPDATE:
                        return 1;
                    case REMOVE:
                        return 2;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }

    /**
     * Request type codes 0 to 4 follow the declaration order of UpdateRequestType but are spelled
     * out in a switch, so reordering the enum does not change any wire value.
     */
    private static final class UpdateRequestTypeConverter extends EnumConverter<UpdateRequestType> {

        private UpdateRequestTypeConverter() {
            super(UpdateRequestType.class, new EnumConverter.ByteValues<UpdateRequestType>() {

                @Override
                public byte value(final UpdateRequestType e) {
                    switch (e) {
                    case CONTENT:
                        return 0;
                    case PAGED_RECORD_ORDERED:
                        return 1;
                    case PAGED_STRING_ORDERED:
                        return 2;
                    case PAGED_RECORD_UNORDERED:
                        return 3;
                    case PAGED_STRING_UNORDERED:
                        return 4;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }
}
