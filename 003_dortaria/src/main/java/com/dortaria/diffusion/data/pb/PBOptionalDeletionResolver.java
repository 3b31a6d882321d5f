package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dortaria.diffusion.api.APIException;

import java.util.Collections;
import java.util.List;

/**
 * This class marks in the delta the optional fields that are present in the base message
 * but not in the update message.
 */
public class PBOptionalDeletionResolver {

    // The descriptor of the message being updated
    private Descriptors.Descriptor theMessageDescriptor;

    // Holds changes that are going to be sent in a delta
    private DynamicMessage.Builder theDeltaBuilder = null;

    // The base message
    private Message theBaseMessage = null;

    // The update message, may be null
    private Message theUpdateMessage;

    private final String theDeletionValue;

    /**
     * Constructor.
     *
     * @param messageDescriptor - the descriptor of the message.
     * @param baseMessage - the initial base message.
     * @param updateMessage the update message, may be null.
     * @param deltaMessage optional
     * @param deletionValue the value to set on fields that have been removed.
     */
    public PBOptionalDeletionResolver(Descriptors.Descriptor messageDescriptor, Message baseMessage,
            Message updateMessage, Message deltaMessage, String deletionValue) {
        theMessageDescriptor = messageDescriptor;
        theBaseMessage = baseMessage;
        theUpdateMessage = updateMessage;
        // Deletion markers are added on top of the delta already produced by PBMessageUpdater.
        if (deltaMessage != null) {
            theDeltaBuilder = DynamicMessage.newBuilder(deltaMessage);
        }
        theDeletionValue = deletionValue;
    }

    /**
     * Process the messages and return delta object.
     *
     * @return a full message delta message.
     * @throws APIException if the delta message cannot be built.
     */
    public Message resolve() throws APIException {

        // See if theBaseMessage and theUpdateMessage are the same.
        if (theBaseMessage.equals(theUpdateMessage)) {
            // With no difference, any existing delta is returned unchanged and nothing is marked.
            if (theDeltaBuilder != null) {
                return theDeltaBuilder.build();
            }
            return null;
        }

        // Iterate through each of the fields and process it
        for (Descriptors.FieldDescriptor field : theBaseMessage.getAllFields().keySet()) {
            processField(field);
        }

        // If there was some kind of change, it ends up here.
        if (theDeltaBuilder != null) {
            try {
                // buildPartial() does not throw on missing required fields, which a delta holding
                // only deletion markers may lack.
                return theDeltaBuilder.buildPartial();
            }
            catch (Exception ex) {
                throw new APIException(this + " failed to build delta message", ex);
            }
        }
        return null;
    }

    /**
     * Processes a field.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @throws APIException should be thrown if anything goes wrong
     */
    private void processField(Descriptors.FieldDescriptor fieldDescriptor) throws APIException {
        if (fieldDescriptor.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
            if (fieldDescriptor.isRepeated()) {
                processRepeatingMessage(fieldDescriptor);
            }
            else {
                processSingleMessage(fieldDescriptor);
            }
        }
        else {
            processPrimitive(fieldDescriptor);
        }
    }

    /**
     * Processes a primitive type, repeated or not.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @throws APIException should be thrown if anything goes wrong
     */
    private void processPrimitive(Descriptors.FieldDescriptor fieldDescriptor)
    throws APIException {
        if (isForDeletion(fieldDescriptor)) {
            if (!fieldDescriptor.isRepeated()) {
                // A repeated field gets a single deletion value appended.
                getDeltaBuilder().setField(fieldDescriptor, theDeletionValue);
            }
            else {
                getDeltaBuilder().addRepeatedField(fieldDescriptor, theDeletionValue);
            }
        }
    }

    /**
     * Returns true if this is a non-required string field that is not present in the update message.
     */
    private boolean isForDeletion(Descriptors.FieldDescriptor descriptor) {
        if (descriptor.isRequired()) {
            return false;
        }
        if (descriptor.getType() != Descriptors.FieldDescriptor.Type.STRING) {
            return false;
        }
        // A null update means the enclosing sub-message was removed, so every non-required string
        // field set in the base is marked.
        if (theUpdateMessage == null) {
            return true;
        }
        return !theUpdateMessage.hasField(descriptor);
    }

    /**
     * Processes a non-repeated message.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @throws APIException if the delta message cannot be built.
     */
    private void processSingleMessage(Descriptors.FieldDescriptor fieldDescriptor)
    throws APIException {
        // Get the base message at this field descriptor
        Message baseMessage = (Message) theBaseMessage.getField(fieldDescriptor);
        // Stays null when the update lacks the sub-message, so the nested resolver marks all of
        // its optional strings.
        Message updateMessage = null;

        if (theUpdateMessage != null && theUpdateMessage.hasField(fieldDescriptor)) {
            updateMessage = (Message) theUpdateMessage.getField(fieldDescriptor);
        }

        // Pick up any existing delta for this field
        Message deltaMessage = null;

        // Any delta the updater already built for this field is passed to the nested resolver and
        // returned with its markers added.
        if (theDeltaBuilder != null && theDeltaBuilder.hasField(fieldDescriptor)) {
            deltaMessage = (Message) theDeltaBuilder.getField(fieldDescriptor);
        }

        // Create a new resolver for the sub messages
        PBOptionalDeletionResolver updater = new PBOptionalDeletionResolver(
                fieldDescriptor.getMessageType(),
                baseMessage,
                updateMessage,
                deltaMessage,
                theDeletionValue);

        // Actually process updates for the messages
        Message newDeltaMessage = updater.resolve();

        if (newDeltaMessage != null) {
            getDeltaBuilder().setField(fieldDescriptor, newDeltaMessage);
        }
    }

    /**
     * Processes a repeated message.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @throws APIException should be thrown if anything goes wrong
     */
    private void processRepeatingMessage(Descriptors.FieldDescriptor fieldDescriptor)
    throws APIException {
        // See if there is a repeating list of messages
        List<Message> baseMessages;

        baseMessages = (List<Message>) theBaseMessage.getField(fieldDescriptor);

        List<Message> updateMessages = Collections.emptyList();
        if (theUpdateMessage != null) {
            updateMessages = (List<Message>) theUpdateMessage.getField(fieldDescriptor);
        }

        // If not equal, work out the deltas
        if (!baseMessages.equals(updateMessages)) {
            // For repeated fields we take the value of the update message
           getDeltaBuilder().setField(fieldDescriptor, updateMessages);
        }
    }

    /**
     * Returns the delta builder.
     *
     * @return the delta builder.
     */
    private DynamicMessage.Builder getDeltaBuilder() {
        // Created only when a marker or replacement is first added.
        if (theDeltaBuilder == null) {
            theDeltaBuilder = DynamicMessage.newBuilder(theMessageDescriptor);
        }

        return theDeltaBuilder;
    }

    @Override
    public String toString() {
        return "Protocol Buffer Optional Deletion Resolver for " + theMessageDescriptor.getFullName();
    }
}
