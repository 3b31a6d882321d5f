package com.dortaria.diffusion.data.pb;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.PBTopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.data.TopicDataImpl;

/**
 * Topic data whose state is a Google Protocol Buffer message.
 * <p>The message type is identified by the fully qualified name of the class generated from a .proto
 * file and the name of a message type defined in it. So <code>Foo.proto</code> generates a
 * <code>Foo</code> class that may define a message type <code>Bar</code>, which is then used as follows:
 * <p><code><pre>
 * PBTopicData topicData = new PBTopicDataImpl("Foo_Bar_Package.Foo", "Bar");
 * </pre></code></p>
 * <p>Once created, the topic must be initialised. This then provides a base message.
 * When updating data, you must create a new message and then invoke the update method. This either
 * increments the current message or decides not to perform any update.
 * When you publish you publish the incremental update. All updates must be initiated within a
 * startUpdate and endUpdate block.
 *
 */
public final class PBTopicDataImpl extends TopicDataImpl implements PBTopicData {

    /** The metadata type of the topic */
    private Descriptors.Descriptor theMessageDescriptor;

    /** The current message in the topic */
    private Message theBaseMessage = null;

    /**
     * New messages are validated against the current base message.
     * When the update is complete the new base message becomes
     * the current base message.
     */
    private Message theNewBaseMessage = null;

    /** The result of all the update messages */
    private Message theDeltaMessage = null;

    /**
     * Prepare a {@link PBTopicData} instance that will inject data into the Diffusion server.
     *
     * @param protoClassName The fully qualified .proto class name
     * @param messageName The name of the message type defined in the .proto file
     * @throws APIException if the message descriptor cannot be obtained
     */
    public PBTopicDataImpl(String protoClassName, String messageName) throws APIException {
        // Resolved at construction, so an unknown class or message name fails here rather than at
        // first use.
        theMessageDescriptor = PBProtos.getMessageDescriptor(protoClassName, messageName);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.TopicData#getType()
     */
    public TopicDataType getType() {
        return TopicDataType.PROTOCOL_BUFFER;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#prepareTopicData()
     */
    protected void prepareTopicData() throws APIException {
        // The default instance is used only when no message has been initialised, so an
        // initialised value is kept.
        if (theBaseMessage == null) {
            try {
                // Set the value to the default
                theBaseMessage = DynamicMessage.getDefaultInstance(theMessageDescriptor);
            }
            catch(Exception exception) {
                throw new APIException("Unable to determine base google message for " + this, exception);
            }
        }
   }

    /* (non-Javadoc)
     * @see #initialise(AbstractMessage) method.
     * @see com.dortaria.diffusion.data.TopicDataImpl#initialiseSupport(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected void initialiseSupport(TopicMessage message) throws APIException {
        // The whole message is parsed and replaces the base.
        theBaseMessage = parseMessage(message);
    }

    /**
     * @param initialMessage The initial message
     * @throws APIException
     */
    public void initialise(AbstractMessage initialMessage) throws APIException {
        lock();
        try {
            // Checked under the lock, so the state it checks cannot change before the base is
            // replaced.
            checkInitialiseAllowed();
            // Check the supplied message is of the correct type
            String initialMessageType = initialMessage.getDescriptorForType().getFullName();
            String metadataType = theMessageDescriptor.getFullName();
            // Types are matched by full name. A message of another type is rejected before it can
            // become the base.
            if (!initialMessageType.equals(metadataType)) {
                throw new APIException("Attempt to initialise PB Topic Data of type " + metadataType +
                        " from a message of type " + initialMessageType);
            }
            theBaseMessage = initialMessage;
        }
        finally {
            unlock();
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#populateTopicLoad(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        populateMessage(topicLoad, theBaseMessage);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#startUpdateSupport()
     */
    protected void startUpdateSupport() throws APIException {
        // Updates work on a pending copy, so the published base stays unchanged until endUpdate
        // and abort can discard them.
        theNewBaseMessage = theBaseMessage;
        theDeltaMessage = null;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#updateSupport(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected boolean updateSupport(TopicMessage message) throws APIException {
        Message updateMessage = parseMessage(message);
        // A delta is diffed into the pending state. A full message replaces both the pending base
        // and the delta and always counts as a change.
        if (message.isDelta()) {
            return doUpdate(updateMessage);
        }
        else {
            theDeltaMessage = updateMessage;
            theNewBaseMessage = updateMessage;
            return true;
        }
    }

    /**
     * @param message New values for the topic data object
     * @return True if the update was implemented, false otherwise
     * @throws APIException if the update cannot be performed
     */
    public boolean update(AbstractMessage message) throws APIException {
        // A null message is a no-op that returns false without checking whether an update is
        // allowed.
        if (message == null) {
            // Nothing to change
            return false;
        }
        checkUpdateAllowed();
        try {
            return doUpdate(message);
        }
        catch(Throwable throwable) {
            // Recording the error makes hasChanges false for the rest of this update cycle.
            errorsInUpdate();
            throw new APIException("Update of Topic Data Failed", throwable);
        }
    }

    /**
     * Perform an update from a given message. The base (new) message is updated with the new value
     * and a delta message is created.
     *
     * @param message The new value
     * @return True if the update was implemented, false otherwise
     * @throws APIException if the update cannot be performed
     */
    private boolean doUpdate(Message message) throws APIException {
        // The diff is against the pending base, so each update in a cycle adds only what changed
        // since the previous one.
        PBMessageUpdater messageHandler = new PBMessageUpdater(theMessageDescriptor, theNewBaseMessage);
        Message delta = messageHandler.update(message);
        if (delta != null) {
            // Something changed
            if (theDeltaMessage != null) {
                // Merged with protobuf rules: later singular values win, repeated fields are
                // concatenated, and nested messages merge. For example, a=1 then b=2 gives a delta
                // with a=1 and b=2.
                delta = theDeltaMessage.toBuilder().mergeFrom(delta).build();
            }
            theDeltaMessage = delta;
            theNewBaseMessage = messageHandler.getBaseMessage();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @param message
     * @return The contents of the message
     * @throws APIException if no message could be built
     */
    private Message parseMessage(TopicMessage message) throws APIException {
        // Ensure we start reading from the beginning
        message.rewind();
        try {
            // The whole remaining stream is read as one message of this type.
            return DynamicMessage.parseFrom(theMessageDescriptor, message.getInputStream());
        }
        catch(Exception exception) {
            throw new APIException("Unable to parse google buffer from message  using " +
                theMessageDescriptor.getFullName());
        }
    }

    /**
     * @param message
     * @param pbMessage The PB message to populate the TopicMessage from
     * @throws APIException
     */
    private void populateMessage(TopicMessage message, Message pbMessage) throws APIException {
        try {
            pbMessage.writeTo(message.getOutputStream());
        }
        catch(Throwable throwable) {
            throw new APIException("Unable to write google buffer to message", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#populateDeltaMessage(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected void populateDeltaMessage(TopicMessage message) throws APIException {
        // With no delta the message is left untouched.
        if (theDeltaMessage != null) {
            populateMessage(message, theDeltaMessage);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#hasChanges()
     */
    public boolean hasChanges() {
        if (hasUpdateErrors()) {
            // If there has been an update error, there can be no changes
            return false;
        }
        else {
            return theDeltaMessage != null;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#endUpdateSupport()
     */
    protected boolean endUpdateSupport() {
        // Read before the delta is cleared. The pending base is committed even when update errors
        // make this false.
        boolean changes = hasChanges();
        theBaseMessage = theNewBaseMessage;
        theNewBaseMessage = null;
        theDeltaMessage = null;
        return changes;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#abortUpdateSupport()
     */
    protected void abortUpdateSupport() {
        // Only the pending state is dropped; the base stays as it was before startUpdate.
        theNewBaseMessage = null;
        theDeltaMessage = null;
    }

    /**
     * First start an update cycle, update the message and then automatically publish the message
     *
     * @param message The new message to publish
     * @return True if the message was published, false it this is inappropriate.
     * @throws APIException if the message cannot be updated
     */
    public boolean updateAndPublish(AbstractMessage message) throws APIException {
        // Called outside the try, so endUpdate runs only once startUpdate has succeeded. It then
        // runs whether the update is skipped, published or throws.
        startUpdate();
        try {
            if (!update(message)) {
                return false;
            }
            publishMessage(generateDeltaMessage());
        }
        finally {
            endUpdate();
        }
        return true;
    }

    /**
     * Obtain the current state of the topic
     *
     * @return The current message that the topic represents. This is not the update message
     *
     * @throws APIException
     */
    public DynamicMessage getState() throws APIException {
        lock();
        try {
            prepareTopicData();
            // Prepared first, so an uninitialised topic returns the default instance instead of
            // failing on null.
            return DynamicMessage.newBuilder(theBaseMessage).build();
        }
        catch(Exception exception) {
            throw new APIException("Unable to obtain current state", exception);
        }
        finally {
            unlock();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        if (theBaseMessage == null) {
            return theMessageDescriptor.getFullName() + " (Uninitialised data)";
        }
        return theBaseMessage.toString();
    }

}
