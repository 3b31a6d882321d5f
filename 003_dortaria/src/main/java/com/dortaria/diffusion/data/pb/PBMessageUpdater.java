package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dortaria.diffusion.api.APIException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for updating Protocol Buffer messages.  Given a base message and some
 * updates, applies the updates to the base message and creates a delta that
 * can be sent to Diffusion clients.
 */
public final class PBMessageUpdater {

    // The descriptor of the message being updated
    private Descriptors.Descriptor theMessageDescriptor;

    // Holds changes that are going to be sent in a delta
    private DynamicMessage.Builder theDeltaBuilder = null;

    // If no changes have been made, or the base message has been built after changes, this
    // holds the base message, otherwise it is null
    private Message theBaseMessage = null;

    // Holds the current version of the message
    private DynamicMessage.Builder theBaseBuilder = null;

    // A map of required fields to send
    private Map<Descriptors.FieldDescriptor, Object> theRequiredFieldMap = null;

    private final boolean thisIsFullMode;

    private final String theDeletionValue;

    /**
     * Constructor.
     *
     * @param messageDescriptor - the descriptor of the message.
     * @param baseMessage - the initial base message.
     * @param fullMode - if {@code true}, then {@link #update(Message)} also resolves optional fields
     * that have been removed from the update, otherwise an optional field that has been removed will
     * not be present in the returned delta.
     * @param deletionValue if not null, then the value of optional fields should be changed to this value
     * if they are removed.  Note if the value has a different meaning from other values in their field then this
     * value should be unique and cannot otherwise be set
     */
    public PBMessageUpdater(Descriptors.Descriptor messageDescriptor, Message baseMessage, boolean fullMode,
            String deletionValue) {
        theMessageDescriptor = messageDescriptor;
        theBaseMessage = baseMessage;
        // theBaseBuilder is the working copy of the base. theBaseMessage is a cached build of it,
        // which doUpdate sets to null whenever the builder changes.
        theBaseBuilder = DynamicMessage.newBuilder(baseMessage);
        thisIsFullMode = fullMode;
        theDeletionValue = deletionValue;
    }

    /**
     * Return the current base message.
     *
     * @return the base message.
     */
    public Message getBaseMessage() {
        // Rebuilds only after a change has cleared the cache.
        if (theBaseMessage == null) {
            theBaseMessage = theBaseBuilder.build();
        }

        return theBaseMessage;
    }

    /**
     * Process a message and return delta object.
     *
     * @param updateMessage - the full representation of the updated message.
     * @return a subscription delta message.
     * @throws APIException if the delta message cannot be built.
     */
    public Message update(Message updateMessage) throws APIException {
        Message deltaMessage = doUpdate(updateMessage);
        // getBaseMessage() is called before theBaseMessage is replaced, so the resolver compares
        // the update with the state before this update. Afterwards the update itself becomes the
        // base.
        if (thisIsFullMode) {
            // Resolve deletions of optional fields
            PBOptionalDeletionResolver resolver = new PBOptionalDeletionResolver(
                    theMessageDescriptor,
                    getBaseMessage(), updateMessage, deltaMessage, theDeletionValue);
            deltaMessage = resolver.resolve();
            theBaseMessage = updateMessage;
        }
        return deltaMessage;
    }

    /**
     * Processes an update message.
     *
     * @param updateMessage the message describing the update.
     * @return a Message representing a delta, or null if no update is required.
     * @throws APIException if the delta message cannot be built.
     */
    private Message doUpdate(Message updateMessage) throws APIException {
        theDeltaBuilder = null;
        theRequiredFieldMap = null;

        // See if theBaseMessage and updateMessage are the same.
        if (getBaseMessage().equals(updateMessage)) {
            return null;
        }

        // Iterate through each of the fields and process it
        for (Map.Entry<Descriptors.FieldDescriptor, Object> field : updateMessage.getAllFields().entrySet()) {
            processField(field.getKey(), field.getValue());
        }

        // If there was some kind of change, it ends up here.
        if (theDeltaBuilder != null) {
            // The base builder has changed, so the cached base message is stale.
            theBaseMessage = null;
            // Protobuf build() throws when a required field is missing, so unchanged required
            // fields collected during processing are copied into the delta first.
            addRequiredFieldsToDelta();

            try {
                return theDeltaBuilder.build();
            }
            catch (Exception ex) {
                throw new APIException(this + " failed to build delta message", ex);
            }
        }
        return null;
    }

    private void addRequiredFieldsToDelta() {
        if (theRequiredFieldMap != null) {
            for (Map.Entry<Descriptors.FieldDescriptor, Object> field : theRequiredFieldMap.entrySet()) {
                theDeltaBuilder.setField(field.getKey(), field.getValue());
            }
        }
    }

    /**
     * Processes a field.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @param updateValue the value the field will take.
     * @throws APIException should be thrown if anything goes wrong
     */
    private void processField(Descriptors.FieldDescriptor fieldDescriptor, Object updateValue) throws APIException {
        if (fieldDescriptor.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
            if (fieldDescriptor.isRepeated()) {
                processRepeatingMessage(fieldDescriptor, (List<Message>) updateValue);
            }
            else {
                processSingleMessage(fieldDescriptor, (Message) updateValue);
            }
        }
        else {
            processPrimitive(fieldDescriptor, updateValue);
        }
    }

    /**
     * Processes a primitive type, repeated or not.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @param updateValue the value the field will take.
     * @throws APIException should be thrown if anything goes wrong
     */
    private void processPrimitive(Descriptors.FieldDescriptor fieldDescriptor, Object updateValue)
    throws APIException {
        Object baseValue = theBaseBuilder.getField(fieldDescriptor);

        // Only a changed value goes into the delta
        if (!updateValue.equals(baseValue)) {
            if (fieldDescriptor.isRepeated()) {
                List<Object> baseList = (List<Object>) baseValue;
                List<Object> updateList = (List<Object>) updateValue;

                // Each base position adds exactly one delta entry, so positions in the delta line
                // up with positions in the base. Update elements beyond the base length are then
                // appended to both. A shorter update replaces the whole list in both base and delta.
                if (updateList.size() < baseList.size()) {
                    theBaseBuilder.setField(fieldDescriptor, updateValue);
                    getDeltaBuilder().setField(fieldDescriptor, updateValue);
                    return;
                }

                int i;

                for (i = 0; i < baseList.size(); i++) {
                    Object value = updateList.get(i);

                    if (baseList.get(i).equals(value)
                            && fieldDescriptor.getType() == Descriptors.FieldDescriptor.Type.STRING) {
                        theBaseBuilder.setRepeatedField(fieldDescriptor, i, value);
                        getDeltaBuilder().addRepeatedField(fieldDescriptor, "");
                    }
                    else {
                        theBaseBuilder.setRepeatedField(fieldDescriptor, i, value);
                        getDeltaBuilder().addRepeatedField(fieldDescriptor, value);
                    }
                }

                for (; i < updateList.size(); i++) {
                    Object value = updateList.get(i);

                    theBaseBuilder.addRepeatedField(fieldDescriptor, value);
                    getDeltaBuilder().addRepeatedField(fieldDescriptor, value);
                }
            }
            else if (fieldIsForDeletion(fieldDescriptor, updateValue)) {
                // A deletion is sent only when the base had the field. The base field is cleared
                // and the delta carries the deletion value itself.
                if (theBaseBuilder.hasField(fieldDescriptor)) {
                    theBaseBuilder.clearField(fieldDescriptor);
                    getDeltaBuilder().setField(fieldDescriptor, updateValue);
                }
            }
            else {
                theBaseBuilder.setField(fieldDescriptor, updateValue);
                getDeltaBuilder().setField(fieldDescriptor, updateValue);
            }
        }
        else if (fieldDescriptor.isRequired()) {
            // Must send it
            getRequiredFieldMap().put(fieldDescriptor, updateValue);
        }
    }

    /**
     * Returns true if the field is an optional string field and the update value is the agreed deletion value.
     * @param descriptor the descriptor of the field.
     * @param updateValue the value the field will take.
     * @return true if the field is to be deleted.
     */
    private boolean fieldIsForDeletion(Descriptors.FieldDescriptor descriptor, Object updateValue) {
        // Only optional string fields can be deleted, and only when a deletion value was given.
        if (theDeletionValue == null) {
            return false;
        }
        Descriptors.FieldDescriptor.Type fieldType = descriptor.getType();
        if (Descriptors.FieldDescriptor.Type.STRING != fieldType) {
            return false;
        }
        if (!descriptor.isOptional()) {
            return false;
        }
        return theDeletionValue.equals(updateValue);
    }

    /**
     * Processes a non-repeated message.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @param updateMessage the value the field will take.
     * @throws APIException if the delta message cannot be built.
     */
    private void processSingleMessage(Descriptors.FieldDescriptor fieldDescriptor, Message updateMessage)
    throws APIException {
        // Get the base message at this field descriptor
        Message baseMessage = (Message) theBaseBuilder.getField(fieldDescriptor);

        // Create a new updater for the sub messages
        PBMessageUpdater messageUpdater = new PBMessageUpdater(
                fieldDescriptor.getMessageType(),
                baseMessage,
                thisIsFullMode,
                theDeletionValue);

        // Actually process updates for the messages
        Message deltaMessage = messageUpdater.doUpdate(updateMessage);

        // The nested updater runs doUpdate rather than update, so deletion resolution runs once
        // over the whole tree from the top-level update.
        if (deltaMessage != null) {
            // The nested updater's rebuilt base replaces the sub-message in this base.
            theBaseBuilder.setField(fieldDescriptor, messageUpdater.getBaseMessage());
            getDeltaBuilder().setField(fieldDescriptor, deltaMessage);
        }
        else if (fieldDescriptor.isRequired()) {
            // An unchanged required sub-message is still sent, reduced to its own required fields,
            // so the outer delta can be built.
            getRequiredFieldMap().put(fieldDescriptor, messageUpdater.createMinimumDelta());
        }
    }

    /**
     * Processes a repeated message.
     *
     * @param fieldDescriptor the descriptor of the field being updated.
     * @param updateMessages the values the field will take.
     * @throws APIException if a delta message cannot be built.
     */
    private void processRepeatingMessage(Descriptors.FieldDescriptor fieldDescriptor, List<Message> updateMessages)
    throws APIException {
        // See if there is a repeating list of messages
        List<Message> baseMessages;

        // An empty repeated field is treated as an empty list.
        if (theBaseBuilder.getRepeatedFieldCount(fieldDescriptor) > 0) {
            baseMessages = (List<Message>) theBaseBuilder.getField(fieldDescriptor);
        }
        else {
            baseMessages = Collections.emptyList();
        }

        // If not equal, work out the deltas
        if (!updateMessages.equals(baseMessages)) {
            // When the update has at least as many elements, each pair is diffed and the extra
            // ones are appended. A shorter update replaces the whole list in both base and delta.
            // With a base of 3 and an update of 2, the delta holds both update messages.
            if (updateMessages.size() >= baseMessages.size()) {
                int i;

                for (i = 0; i < baseMessages.size(); i++) {
                    Message baseMessage = baseMessages.get(i);

                    // For each of the pairs, work out the delta
                    PBMessageUpdater messageUpdater = new PBMessageUpdater(
                            fieldDescriptor.getMessageType(),
                            baseMessage,
                            thisIsFullMode,
                            theDeletionValue);

                    Message deltaMessage = messageUpdater.doUpdate(updateMessages.get(i));

                    if (deltaMessage == null) {
                        // An unchanged element still needs a delta entry to keep positions
                        // aligned, so its required fields are sent.
                        deltaMessage = messageUpdater.createMinimumDelta();
                    }
                    else {
                        theBaseBuilder.setRepeatedField(fieldDescriptor, i, messageUpdater.getBaseMessage());
                    }

                    getDeltaBuilder().addRepeatedField(fieldDescriptor, deltaMessage);
                }

                for (; i < updateMessages.size(); i++) {
                    Message message = updateMessages.get(i);

                    theBaseBuilder.addRepeatedField(fieldDescriptor, message);
                    getDeltaBuilder().addRepeatedField(fieldDescriptor, message);
                }
            }
            else {
                theBaseBuilder.setField(fieldDescriptor, updateMessages);
                getDeltaBuilder().setField(fieldDescriptor, updateMessages);
            }
        }
    }

    /**
     * Returns the delta builder.
     *
     * @return the delta builder.
     */
    private DynamicMessage.Builder getDeltaBuilder() {
        // Created only on the first change, so doUpdate treats a null builder as no change.
        if (theDeltaBuilder == null) {
            theDeltaBuilder = DynamicMessage.newBuilder(theMessageDescriptor);
        }

        return theDeltaBuilder;
    }

    /**
     * Returns a message which contains only required fields.
     *
     * @return a message containing minimum delta.
     */
    Message createMinimumDelta() {
        // Copies only required fields from the current base, so the result satisfies build().
        DynamicMessage.Builder deltaBuilder = DynamicMessage.newBuilder(theMessageDescriptor);

        for (Descriptors.FieldDescriptor fieldDescriptor : theMessageDescriptor.getFields()) {
            if (fieldDescriptor.isRequired()) {
                deltaBuilder.setField(fieldDescriptor, theBaseBuilder.getField(fieldDescriptor));
            }
        }

        return deltaBuilder.build();
    }

    /**
     * Returns the map containing required fields.
     *
     * @return map of required fields.
     */
    private Map<Descriptors.FieldDescriptor, Object> getRequiredFieldMap() {
        if (theRequiredFieldMap == null) {
            // Keeps required fields in the order they were met.
            theRequiredFieldMap = new LinkedHashMap<Descriptors.FieldDescriptor, Object>();
        }

        return theRequiredFieldMap;
    }

    @Override
    public String toString() {
        return "Protocol Buffer Updater for " + theMessageDescriptor.getFullName();
    }
}
