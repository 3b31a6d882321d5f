/*
 * Exposes one master's data under a second topic by forwarding nearly all state and data work to
 * that master: its lock, its updating and update-error flags, its listeners, its metadata, and the
 * filling of load and delta messages. The inherited update and publishing logic therefore reads
 * and changes the master's state whether it is reached through the slave or the master. When the
 * slave publishes, getOthers lets the inherited code rebuild a delta for the master and its other
 * attached data, so every topic showing this data gets the change. prepareTopicData registers the
 * slave with the master on attachment, and topicRemoved deregisters it.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.SlaveTopicData;
import com.dortaria.diffusion.api.data.TopicDataListener;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides a general implementation of the
 * {@link SlaveTopicData} interface.
 */
public final class SlaveTopicDataImpl extends PublishingTopicDataImpl
    implements SlaveTopicData {

    // Instance Fields
    /**
     * Cached reference to the Master.
     */
    private MasterTopicDataImpl theMaster;

    /**
     * Creates a new slave for the given master.
     *
     * @param master the master of the slave.
     *
     * @throws APIException if no master is supplied
     */
    public SlaveTopicDataImpl(MasterTopicDataImpl master)
        throws APIException {
        // A slave cannot work without a master, because almost every method below dereferences
        // theMaster.
        if (master == null) {
            throw new APIException("No master data supplied");
        }
        theMaster = master;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSlave() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSlaves() {
        // A slave can not have slaves
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PublishingTopicData getMaster() {
        return theMaster;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final List<PublishingTopicDataImpl> getOthers() {
        // If the master has no topic, the empty list means a publish through the slave reaches
        // only the slave's own topic and routers, and hasSubscribers looks only at the slave's own
        // topic and routers.
        if (!theMaster.hasTopic()) {
            return Collections.emptyList();
        }
        // The master comes first, followed by whatever the master reports as its own others. The
        // slave itself and any entry without a topic are filtered out. For example, if the master
        // reports slaves S1 and S2 and both are attached, S1 gets [master, S2].
        List<PublishingTopicDataImpl> others =
            new ArrayList<PublishingTopicDataImpl>();
        others.add(theMaster);
        List<PublishingTopicDataImpl> mastersOthers = theMaster.getOthers();
        for (PublishingTopicDataImpl mastersOther : mastersOthers) {
            if (!mastersOther.equals(this) && mastersOther.hasTopic()) {
                others.add(mastersOther);
            }
        }
        return others;
    }

    /**
     * @see TopicData#getType()
     */
    @Override
    public TopicDataType getType() {
        // Fixed return value
        return TopicDataType.SLAVE;
    }

    /**
     * @see PublishingTopicDataImpl#initialiseSupport(TopicMessage)
     */
    @Override
    protected void initialiseSupport(TopicMessage message)
        throws APIException {
        theMaster.initialiseSupport(message);
    }

    /**
     * @see PublishingTopicDataImpl#startUpdateSupport()
     */
    @Override
    protected void startUpdateSupport() throws APIException {
        // Because lock, isLockedByCurrentThread and the flags are all delegated, the inherited
        // startUpdate acquires the master's lock. It therefore refuses to start on a thread that
        // already has an update block open on the master.
        theMaster.startUpdateSupport();
    }

    /**
     * @see PublishingTopicDataImpl#endUpdateSupport()
     */
    @Override
    protected boolean endUpdateSupport() {
        return theMaster.endUpdateSupport();
    }

    /**
     * @see PublishingTopicDataImpl#abortUpdateSupport()
     */
    @Override
    protected void abortUpdateSupport() {
        theMaster.abortUpdateSupport();
    }

    /**
     * @see PublishingTopicDataImpl#updateSupport(TopicMessage)
     */
    @Override
    protected boolean updateSupport(TopicMessage message)
        throws APIException {
        return theMaster.updateSupport(message);
    }

    /**
     * @see PublishingTopicData#hasChanges()
     */
    @Override
    public boolean hasChanges() {
        return theMaster.hasChanges();
    }

    /**
     * @see PublishingTopicDataImpl#getLastUpdateTimeMillis()
     */
    @Override
    public long getLastUpdateTimeMillis() {
        // This reports the master's time rather than the slave's own field, which the inherited
        // endUpdate sets when the slave ends an update.
        return theMaster.getLastUpdateTimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean addListener(TopicDataListener listener) {
        return theMaster.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean removeListener(TopicDataListener listener) {
        return theMaster.removeListener(listener);
    }

    /**
     * Prepare the master for publishing.
     */
    @Override
    protected void prepareTopicData() throws APIException {
        // This runs from the inherited attachedToTopic, after any initialiser, so the master
        // learns of the slave only once the slave has a topic.
        theMaster.addSlave(this);
    }

    /**
     * @see SingleStateTopicData#populateTopicLoad(TopicMessage)
     */
    @Override
    public void populateTopicLoad(TopicMessage topicLoad)
        throws APIException {
        theMaster.populateTopicLoad(topicLoad);
    }

    /**
     * @see PublishingTopicDataImpl#populateDeltaMessage(TopicMessage)
     */
    @Override
    protected void populateDeltaMessage(TopicMessage message)
        throws APIException {
        theMaster.populateDeltaMessage(message);
    }

    /**
     * @see PublishingTopicDataImpl#setUpdating(boolean)
     */
    @Override
    protected void setUpdating(boolean updating) {
        // Overriding these accessors makes the flags checked by the inherited startUpdate,
        // endUpdate and message generators belong to the master, so one update block is shared
        // across master and slaves.
        theMaster.setUpdating(updating);
    }

    /**
     * @see PublishingTopicDataImpl#isUpdating()
     */
    @Override
    protected boolean isUpdating() {
        return theMaster.isUpdating();
    }

    /**
     * @see PublishingTopicDataImpl#setUpdateErrors(boolean)
     */
    @Override
    public void setUpdateErrors(boolean updateErrors) {
        theMaster.setUpdateErrors(updateErrors);
    }

    /**
     * @see PublishingTopicDataImpl#hasUpdateErrors()
     */
    @Override
    public boolean hasUpdateErrors() {
        return theMaster.hasUpdateErrors();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void topicRemoved() {
        // The slave is deregistered first. The inherited topicRemoved then notifies routers and
        // clears them, reading this slave's topic name while doing so.
        theMaster.removeSlave(this);
        super.topicRemoved();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock() throws TimeoutException {
        // A single lock held by the master serialises updates made through the master and through
        // any of its slaves.
        theMaster.lock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock() {
        theMaster.unlock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLockedByCurrentThread() {
        return theMaster.isLockedByCurrentThread();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asString() {
        return theMaster.asString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition) {
        super.updateTopicDefinition(topicDefinition);
        // This needs the master to be attached to a topic, since its topic name is recorded. The
        // metadata written is the master's, as returned by getMetadataNode.
        topicDefinition.setProperty(
            TopicProperty.SLAVE_MASTER_TOPIC, theMaster.getTopic().getName());
        topicDefinition.setMetadata(getMetadataNode());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getType()).append(" for ").append(getTopic());
        sb.append(" : slave of ").append(theMaster);
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MNode getMetadataNode() {
        return theMaster.getMetadataNode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMetadataNode(MNode metadata) throws APIException {
        theMaster.setMetadataNode(metadata);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMetadataMandatory() {
        return theMaster.isMetadataMandatory();
    }
}
