package com.dortaria.diffusion.data.pb;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.pb.PBTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.data.MasterTopicDataImpl;

/**
 * Implementation for TopicData of type PROTOCOL_BUFFER.
 */
public final class PBTopicDataImpl extends MasterTopicDataImpl implements PBTopicData {

    // Proto class name
    private final String theProtoClassName;

    // Message name
    private final String theMessageName;

    // Message descriptor for the defined message
    private final Descriptors.Descriptor theMessageDescriptor;

    ////
    // Model of the 'live' state of the Message
    ////

    /**
     * The 'base' message representing the current state.
     * <p>
     * This message is null until the data has been prepared or initialised.
     * 
     */
    private Message theBaseMessage = null;

    /**
     * During sequences of updates to the topic data after <code>startUpdate()</code> has been invoked, this holds the
     * new base message model (result of the current update) which will be set as theBaseMessage on
     * <code>endUpdate()</code>.
     * 
     */
    private Message theNewBaseMessage = null;

    /**
     * Holds the delta message that reflects the updates (if any) applied to the 'live' model (theBaseMessage) during
     * the current update sequence.
     * 
     */
    private Message theDeltaMessage = null;

    // The optional mode of updates for this PB data type
    private PBTopicData.UpdateMode theUpdateMode;

    // The optional value the updater uses to flag 'delete' for a particular field
    private String theDeletionValue;

    // Any metadata to be attached to the Topic definition
    // (it may not be set once the data has been attached to a Topic)

    private MNode theMetadata;

    /**
     * Constructor.
     * 
     * @param protoClassName the name of the class containing a Protocol Buffer definition
     * @param messageName the name of the Protocol Buffer Message to use for this Topic Data.
     * @throws APIException if the protoClassName can not be resolved into an available class, or the message name can
     *             not be resolved into a defined message in this class.
     * 
     */
    public PBTopicDataImpl(String protoClassName, String messageName) throws APIException {

        // These are the defaults. updateTopicDefinition writes these properties only when they
        // differ from the values set here, so the checks there must change with them.
        theUpdateMode = UpdateMode.PARTIAL;
        theDeletionValue = "<DEL>";

        theProtoClassName = protoClassName;
        theMessageName = messageName;
        // Resolved once. An unknown class or message name makes the constructor throw.
        theMessageDescriptor = PBProtos.getMessageDescriptor(protoClassName, messageName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TopicDataType getType() {
        return TopicDataType.PROTOCOL_BUFFER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProtoClassName() {
        return theProtoClassName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessageName() {
        return theMessageName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepareTopicData() throws APIException {

        // If we have no model, set base message to represent a default message.

        if (theBaseMessage == null) {
            try {
                // The default instance has every field unset. It is used when neither initialise
                // path has supplied a state.
                theBaseMessage = DynamicMessage.getDefaultInstance(theMessageDescriptor);
            }
            catch (Exception ex) {
                throw new APIException("Unable to determine base google message for " + this, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialiseSupport(TopicMessage initialMessage) throws APIException {
        // Parsing throws before the assignment, so a failed parse leaves the previous base message
        // in place.
        theBaseMessage = parseMessage(initialMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialise(AbstractMessage initialMessage) throws APIException {

        checkInitialiseAllowed();

        // Check the supplied message is of the required type...

        String initialMessageType = initialMessage.getDescriptorForType().getFullName();
        String metadataType = theMessageDescriptor.getFullName();

        // Types are compared by full name, not by descriptor identity.
        if (initialMessageType.equals(metadataType)) {
            theBaseMessage = initialMessage;
        }
        else {
            throw new APIException("Attempt to initialise PB Topic Data of type " + metadataType
                                           + " from a message of type " + initialMessageType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        populateMessage(topicLoad, theBaseMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startUpdateSupport() throws APIException {
        // Updates in this sequence build on a working copy of the base. theBaseMessage stays the
        // live state until endUpdateSupport promotes the copy, and abortUpdateSupport discards it.
        theNewBaseMessage = theBaseMessage;
        theDeltaMessage = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean updateSupport(TopicMessage updateMessage) throws APIException {

        // Parse into a 'dynamic message'
        Message dynamicMessage = parseMessage(updateMessage);

        // A non-delta message replaces the whole model and also becomes the delta. The published
        // delta then carries the full state, and any delta gathered earlier in the sequence is
        // dropped.
        if (updateMessage.isDelta()) {

            // It's a delta - use it to update the model

            return doUpdate(dynamicMessage);
        }
        else {

            // Otherwise use the message as the model

            theDeltaMessage = theNewBaseMessage = dynamicMessage;
            return true;
        }
    }

    /**
     * Topic Data update method.
     * <p>
     * Because the updater utility transforms an update into the delta message, we'll hold on to the generated delta
     * message in addition to any already held.
     * 
     */
    @Override
    public boolean update(AbstractMessage update) throws APIException {

        // A null update is not an error and changes nothing. It returns before checkUpdateAllowed
        // is reached.
        if (update == null) {
            return false;
        }

        checkUpdateAllowed();

        // Perform the update, setting error on failure

        try {
            return doUpdate(update);
        }
        catch (Throwable ex) {
            // Flagging errors makes hasChanges report false for the rest of this sequence.
            setUpdateErrors(true);
            throw new APIException("Update of Topic Data Failed", ex);
        }
    }

    /**
     * Update the Topic Data. The update message is applied to the topic data and if an update was made (some supplied
     * value is changed in the topic data after merging in the message) the method returns true, otherwise false.
     * <p>
     * When an update is made, the resulting delta is merged into the delta message held for the current update
     * sequence.
     * 
     * @param update the update to apply to the topic data
     * @return true if the update was made
     * @throws APIException if this update can not be apply
     */
    private boolean doUpdate(Message update) throws APIException {

        // Set up an 'updater' - we'll refer to this during this call...

        PBMessageUpdater updater = new PBMessageUpdater(theMessageDescriptor,
                                                        theNewBaseMessage,
                                                        theUpdateMode == UpdateMode.FULL,
                                                        theDeletionValue);

        // Update & see if we have a delta message to publish

        Message deltaMessage = updater.update(update);

        // A null delta means the update changed nothing, so neither the delta nor the working base
        // is touched.
        if (deltaMessage != null) {

            // We may not have any prior delta message (null); if we do,
            // merge the new delta into it

            if (theDeltaMessage != null) {
                // This is a standard protobuf merge. Singular fields set in the later delta
                // overwrite earlier ones, and repeated fields are appended. So two updates that
                // set field x to 1 and then to 2 publish x = 2.
                deltaMessage = theDeltaMessage.toBuilder().mergeFrom(deltaMessage).build();
            }

            // Remember the current delta message (which we'll publish) and make
            // Sure we have a new base message representing the
            // current 'live' model base message.

            theDeltaMessage = deltaMessage;
            // Taking the updater's result makes the next update in the same sequence apply on top
            // of this one.
            theNewBaseMessage = updater.getBaseMessage();

            // ...done

            return true;
        }

        // No delta message

        return false;
    }

    /**
     * Parse a message - returns a {@link DynamicMessage} reflection of the message.
     * 
     * @param parseMessage the message to parse
     * @return a {@link DynamicMessage} reflecting the message
     * @throws APIException if the message can not be parsed
     */
    private Message parseMessage(TopicMessage parseMessage) throws APIException {

        // Rewound so that parsing starts at the beginning even if the message has already been
        // read.
        parseMessage.rewind();

        try {
            return DynamicMessage.parseFrom(theMessageDescriptor, parseMessage.getInputStream());
        }
        catch (Exception ex) {
            throw new APIException("Unable to parse google buffer from message  using "
                                           + theMessageDescriptor.getFullName());
        }
    }

    /**
     * Populate a google buffer.
     * 
     * @param message the message to populate
     * @param googleBuffer the google buffer to write
     * @throws APIException if the buffer can not be written
     */
    private void populateMessage(TopicMessage message, Message googleBuffer) throws APIException {

        try {
            googleBuffer.writeTo(message.getOutputStream());
        }
        catch (Throwable ex) {
            throw new APIException("Unable to write google buffer to message", ex);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void populateDeltaMessage(TopicMessage message) throws APIException {

        // Nothing is written when no update in this sequence produced a delta.
        if (theDeltaMessage != null) {
            populateMessage(message, theDeltaMessage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChanges() {

        // Any update error in the sequence suppresses publication, even when a delta exists.
        if (hasUpdateErrors()) {
            return false;
        }

        return theDeltaMessage != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean endUpdateSupport() {

        // This must be evaluated before the fields are cleared, because hasChanges reads
        // theDeltaMessage.
        boolean hasChanges = hasChanges();

        // The working base becomes live even when hasChanges is false.
        theBaseMessage = theNewBaseMessage;
        theNewBaseMessage = null;
        theDeltaMessage = null;

        return hasChanges;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void abortUpdateSupport() {

        // theBaseMessage keeps the state it had before startUpdate.
        theNewBaseMessage = null;
        theDeltaMessage = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateAndPublish(AbstractMessage update) throws TimeoutException, APIException {

        // endUpdate in the finally block closes the sequence on every path, including a false
        // return and an exception.
        startUpdate();

        try {
            if (!update(update)) {
                return false;
            }

            // The model is updated whether or not anyone is subscribed; a delta is only generated
            // for subscribers.
            if (hasSubscribers()) {
                publishMessage(generateDeltaMessage());
            }

            return true;

        }
        finally {
            endUpdate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DynamicMessage getState() throws TimeoutException, APIException {

        lock();

        try {
            prepareTopicData();
            // prepareTopicData guarantees a non-null base. The base may be a generated message
            // passed to initialise, so it is rebuilt as a DynamicMessage to match the return type.
            return DynamicMessage.newBuilder(theBaseMessage).build();
        }
        catch (Exception ex) {
            throw new APIException("Unable to obtain current state", ex);
        }
        finally {
            unlock();
        }
    }

    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition) {

        // Set the 'master' properties

        super.updateTopicDefinition(topicDefinition);

        // Set the topic properties

        topicDefinition.setProperty(TopicProperty.PB_CLASS, theProtoClassName);
        topicDefinition.setProperty(TopicProperty.PB_NAME, theMessageName);

        // Default modes don't matter, so don't set them

        if (theUpdateMode == UpdateMode.FULL) {
            // Only FULL is written, so an absent property means PARTIAL.
            topicDefinition.setProperty(TopicProperty.PB_UPDATE_MODE, theUpdateMode.getCode());
        }

        // Set the deletion value property if it's not the system default

        if (!("<DEL>".equals(theDeletionValue))) {
            // Written only when the value differs from the "<DEL>" default set in the constructor.
            topicDefinition.setProperty(TopicProperty.PB_DELETION_VALUE, theDeletionValue);
        }

        // Set the metadata
        topicDefinition.setMetadata(theMetadata);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asString() {

        // 'Dynamic Message' does a 'best efforts' toString.

        if (theBaseMessage == null) {
            // This is reached before prepareTopicData or initialisation has set a base message.
            return theMessageDescriptor.getFullName() + " (Uninitialised data)";
        }

        return theBaseMessage.toString();
    }

    // Metadata support

    @Override
    public MNode getMetadataNode() {
        return theMetadata;
    }

    @Override
    public void setMetadataNode(MNode metadata) throws APIException {

        // Metadata, update mode and deletion value are all written by updateTopicDefinition, and
        // none can change once a topic is attached.
        if (hasTopic()) {
            throw new APIException("Metadata may not be set after TopicData has been attached to Topic");
        }

        theMetadata = metadata;
    }

    @Override
    public boolean isMetadataMandatory() {
        return false;
    }

    // Control attributes

    @Override
    public void setUpdateMode(UpdateMode mode) throws APIException {

        // A null mode is ignored without error, even after attachment.
        if (mode != null) {

            if (hasTopic()) {
                throw new APIException("Can not set mode after data has been attached to a Topic");
            }

            theUpdateMode = mode;
        }
    }

    @Override
    public UpdateMode getUpdateMode() {
        return theUpdateMode;
    }

    @Override
    public void setDeletionValue(String value) throws APIException {

        // A null value is ignored without error, even after attachment.
        if (value != null) {

            if (hasTopic()) {
                throw new APIException("Can not set value after data has been attached to a Topic");
            }

            theDeletionValue = value;
        }
    }

    @Override
    public String getDeletionValue() {
        return theDeletionValue;
    }

}
