package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dortaria.diffusion.api.APIException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for comparing the current version of a Google
 * Buffer (Message) against an update and creating an appropriate delta
 * Message.
 *
 */
public final class PBMessageUpdater {

    /** The descriptor for the current message type */
    private Descriptor theMessageDescriptor;

    /**
     * Builder for the delta message; only created once a change is found.
     */
    private DynamicMessage.Builder theDeltaBuilder = null;

    /**
     * When we start this is the message the updater was created with.
     * It is set to null once any update has been made, forcing it to be
     * lazily rebuilt from theBaseBuilder when getBaseMessage is called.
     *
     * @see #getBaseMessage()
     */
    private Message theBaseMessage = null;

    /**
     * We create our new messages using this builder.
     */
    private DynamicMessage.Builder theBaseBuilder = null;

    /**
     * Required fields whose values have not changed. They are added to the
     * delta message, as a message cannot be built without its required fields.
     */
    private Map<FieldDescriptor, Object> theRequiredFieldMap = null;


    /**
     * Prepare a Updater instance that will allow updates to be applied to a
     * google buffer.
     *
     * @param messageDescriptor The descriptor for the current value
     * @param baseMessage The current value
     */
    public PBMessageUpdater(Descriptor messageDescriptor, Message baseMessage) {
        theMessageDescriptor = messageDescriptor;
        theBaseMessage = baseMessage;
        // All accepted changes go into this builder. The original message is immutable and only
        // replaced when getBaseMessage rebuilds it.
        theBaseBuilder = DynamicMessage.newBuilder(baseMessage);
    }

    /**
     * @return The base message
     */
    public Message getBaseMessage() {
        if (theBaseMessage == null) {
            // Rebuilt at most once after each change, because update clears the cached message.
            theBaseMessage = theBaseBuilder.build();
        }
        return theBaseMessage;
    }

    /**
     * Update the base message with the contents of a Google buffer.
     * If any of the fields differ we will build a delta message containing all of the changes
     *
     * @param updateMessage The new message.
     * @return A delta message, if one was created, NULL otherwise
     * @throws APIException if the update fails
     */
    public Message update(Message updateMessage) throws APIException {

        // Equal whole messages skip the field walk, give no delta and leave the base unchanged.
        if (getBaseMessage().equals(updateMessage)) {
            // Nothing changed
            return null;
        }

        // Each update produces its own delta
        theDeltaBuilder = null;
        theRequiredFieldMap = null;

        // Go through all fields in the new message and process
        // each field
        for (Map.Entry<FieldDescriptor, Object> field : updateMessage.getAllFields().entrySet()) {
            // Only fields set in the update are visited, so a field absent from the update keeps
            // its base value and is not in the delta.
            processField(field.getKey(), field.getValue());
        }

        if (theDeltaBuilder != null) {
            // Something has changed
            // We flush the old value of the base message as it is now out of date
            theBaseMessage = null;

            // Unchanged required fields are copied in because build fails when a required field is
            // missing.
            if (theRequiredFieldMap != null) {
                // Set all the unchanged required fields
                for (Map.Entry<FieldDescriptor, Object> field : theRequiredFieldMap.entrySet()) {
                    theDeltaBuilder.setField(field.getKey(), field.getValue());
                }
            }
            try {
                // Building can still fail, e.g. on a missing required field. That failure is
                // reported as an APIException.
                Message deltaMessage = theDeltaBuilder.build();
                return deltaMessage;
            }
            catch (Exception exception) {
                throw new APIException(this + " failed to build delta message", exception);
            }
        }
        else {
            return null;
        }
    }

    /**
     * @param fieldDescriptor
     * @param updateValue
     * @throws APIException
     */
    private void processField(FieldDescriptor fieldDescriptor, Object updateValue) throws APIException {
        // Repeated primitive fields fall through to processPrimitive and are compared as whole
        // lists.
        if (fieldDescriptor.getType() == FieldDescriptor.Type.MESSAGE) {
            // A nested message
            if (fieldDescriptor.isRepeated()) {
                // A list of messages
                // The update value is a list of messages
                processRepeatingMessage(fieldDescriptor, (List<Message>)updateValue);
            }
            else {
                processSingleMessage(fieldDescriptor, (Message)updateValue);
            }
        }
        else {
            // A primitive field
            processPrimitive(fieldDescriptor, updateValue);
        }
    }

    /**
     * @param fieldDescriptor
     * @param updateValue
     * @throws APIException
     */
    private void processPrimitive(FieldDescriptor fieldDescriptor, Object updateValue) throws APIException {
        Object baseValue = theBaseBuilder.getField(fieldDescriptor);
            // Value equality; for a repeated primitive a changed list replaces the whole list in
            // both base and delta.
            if (!updateValue.equals(baseValue)) {
                // The field has changed
                theBaseBuilder.setField(fieldDescriptor, updateValue);
                getDeltaBuilder().setField(fieldDescriptor, updateValue);
            }
            else {
                if (fieldDescriptor.isRequired()) {
                    // The field has not changed but is Required
                    getRequiredFieldMap().put(fieldDescriptor, updateValue);
                }
            }
    }

    /**
     * @param fieldDescriptor
     * @param updateMessage
     * @throws APIException
     */
    private void processSingleMessage(FieldDescriptor fieldDescriptor, Message updateMessage)
        throws APIException {

        // We assume that the type of the fieldDescriptor is Message
        Message baseMessage = (Message)theBaseBuilder.getField(fieldDescriptor);
        // A nested message is diffed recursively, so its delta holds only changed nested fields
        // plus nested required fields.
        PBMessageUpdater messageHandler = new PBMessageUpdater(fieldDescriptor.getMessageType(), baseMessage);
        Message deltaMessage = messageHandler.update(updateMessage);
        if (deltaMessage != null) {
            // Something has changed
            theBaseBuilder.setField(fieldDescriptor, messageHandler.getBaseMessage());
            getDeltaBuilder().setField(fieldDescriptor, deltaMessage);
        }
        else {
            if (fieldDescriptor.isRequired()) {
                // The field has not changed but is Required
                getRequiredFieldMap().put(fieldDescriptor, messageHandler.createMinimumDelta());
            }
        }
    }

    /**
     * @param fieldDescriptor
     * @param updateMessages
     * @throws APIException
     */
    private void processRepeatingMessage(FieldDescriptor fieldDescriptor, List<Message> updateMessages)
        throws APIException {
        // We assume that the message descriptor is for a Message field.
        @SuppressWarnings("unchecked")
        List<Message> baseMessages = (List<Message>)theBaseBuilder.getField(fieldDescriptor);
        // Lists are compared as a whole first, so an unchanged list adds nothing to the delta.
        if (!updateMessages.equals(baseMessages)) {
            // The field has changed
            // If the lists are the same size then update the internal messages
            if (updateMessages.size() == baseMessages.size()) {
                int messageIndex = 0;
                // Update the current set of messages
                for (Message baseMessage : baseMessages) {
                    PBMessageUpdater messageHandler = new PBMessageUpdater(fieldDescriptor.getMessageType(), baseMessage);
                    Message deltaMessage = messageHandler.update(updateMessages.get(messageIndex));
                    if (deltaMessage == null) {
                        // No change has occurred for this message so we have to add the smallest possible
                        // delta message to replace the original
                        deltaMessage = messageHandler.createMinimumDelta();
                    }
                    else {
                        // The base message has changed - reflect this in the existing entry in theBaseBuilder
                        theBaseBuilder.setRepeatedField(fieldDescriptor, messageIndex, messageHandler.getBaseMessage());
                    }
                    getDeltaBuilder().addRepeatedField(fieldDescriptor, deltaMessage);
                    ++messageIndex;
                }
            }
            else {
                // The field has completely changed
                // Change the base builder and use the change for the delta builder
                theBaseBuilder.setField(fieldDescriptor, updateMessages);
                getDeltaBuilder().setField(fieldDescriptor, updateMessages);
            }
        }
    }

    /**
     * @return The delta message builder, only created if there are changes.
     */
    private DynamicMessage.Builder getDeltaBuilder() {
        if (theDeltaBuilder == null) {
            // Created lazily; update treats a null builder as meaning that no field changed.
            theDeltaBuilder = DynamicMessage.newBuilder(theMessageDescriptor);
        }
        return theDeltaBuilder;
    }

    /**
     * @return A delta message with the minimum required fields set.
     */
    Message createMinimumDelta() {
        // Reads from the base builder, so required values already include updates applied so far.
        DynamicMessage.Builder deltaBuilder = DynamicMessage.newBuilder(theMessageDescriptor);
        for (FieldDescriptor fieldDescriptor : theMessageDescriptor.getFields()) {
            if (fieldDescriptor.isRequired()) {
                deltaBuilder.setField(fieldDescriptor, theBaseBuilder.getField(fieldDescriptor));
            }
        }
        return deltaBuilder.build();
    }

    /**
     * @return The allocated required field map,
     */
    private Map<FieldDescriptor, Object> getRequiredFieldMap() {
        if (theRequiredFieldMap == null) {
            // LinkedHashMap keeps the order in which fields were visited.
            theRequiredFieldMap = new LinkedHashMap<FieldDescriptor, Object>();
        }
        return theRequiredFieldMap;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "Protocol Buffer Updater for " + theMessageDescriptor.getFullName();
    }
}
