package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.message.DataMessageImpl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The base Implementation of Topic Data contains common functionality for all
 * types of Topic Data.
 * 
 * A specific Topic Data implementation should call the appropriate methods with
 * the Topic type specific declared Exceptions.
 * 
 */
public abstract class TopicDataImpl implements TopicData {

	/**
	 * The Topic that this TopicData is associated with.
	 */
	private Topic theTopic;

	/**
	 * The TopicMessage that represents the entire topic data.
	 */
	private TopicMessage theTopicLoadMessage;

	/**
	 * A lock for this TopicData object.
	 */
	private final ReentrantLock theLock = new ReentrantLock();

	/**
	 * Set to true if an Update has been started.
	 */
	private boolean thisIsUpdating = false;

	/**
	 * Set to true if an error has occurred in updating the Topic Data.
	 */
	private boolean thisHasUpdateErrors = false;

	/**
	 * The lock timeout.
	 */
	private long theLockTimeout = 5000;

	/**
	 * Headers to be specified with the Topic Load message. These will be
	 * applied to the Load message when it is next built.
	 */
	private String[] theLoadHeaders = null;

	/**
	 * Set to true if TopicLoad requires acknowledgment.
	 */
	private boolean thisRequiresLoadAck = false;

	/**
	 * Creates a new TopicDataImpl. This class may be overridden to provide
	 * behaviour for a specific type of TopicData.
	 * 
	 */
	protected TopicDataImpl() {
	}

	/**
	 * Attaches this TopicData to the specified Topic.
	 * 
	 * @param topic
	 *            the Topic
	 * @throws APIException
	 *             if an error occurs.
	 */
	public final void setTopic(final Topic topic) throws APIException {
		// Any cached load message was built for the previous topic, so it is dropped.
		lock();
		try {
			theTopic = topic;
			theTopicLoadMessage = null;
			prepareTopicData();
		} finally {
			unlock();
		}
	}

	/**
	 * Called by setTopic to enable the Topic Data implementation to prepare for
	 * handling Updates and Load requests to the assigned Topic.
	 * 
	 * @throws APIException
	 *             if an error occurs.
	 */
	protected abstract void prepareTopicData() throws APIException;

	/**
	 * Returns the Topic that this TopicData is attached to.
	 * 
	 * @return the Topic that this TopicData is attached to or null
	 * @see #setTopic
	 */
	public final Topic getTopic() {
		return theTopic;
	}

	/**
	 * Returns true if this TopicData is assigned to a Topic.
	 * 
	 * @return true if this TopicData is assigned to a Topic.
	 */
	protected final boolean hasTopic() {
		return theTopic != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void initialise(final TopicMessage topicDataMessage) throws APIException {
		lock();
		try {
			checkInitialiseAllowed();
			initialiseSupport(topicDataMessage);
		} finally {
			unlock();
		}
	}

	/**
	 * Checks that this TopicData can be used to initialise itself.
	 * 
	 * @throws APIException
	 *             if initialisation can not be performed
	 */
	protected final void checkInitialiseAllowed() throws APIException {
		// Initialising from a message is only allowed before the data is attached to a topic.
		if (hasTopic()) {
			throw new APIException("Topic Data can not be initialised when attached to a Topic");
		}

	}

	/**
	 * Called to populate the Topic Data structure with the data in the
	 * specified TopicMessage.
	 * 
	 * @param topicDataMessage
	 *            the Message that contains the entire topic data or updates
	 *            from which a set of Topic Data may be built. An implementation
	 *            may retain a reference to the TopicMessage for later use or
	 *            discard it once it has been consumed.
	 * @throws APIException
	 *             if an error occurs.
	 */
	protected abstract void initialiseSupport(final TopicMessage topicDataMessage) throws APIException;

	/**
	 * {@inheritDoc}
	 */
	public final TopicMessage getLoadMessage() throws APIException {
		// Checked before locking, so a missing topic fails without waiting for the lock.
		if (theTopic == null) {
			throw new APIException("Topic Data is not attached to a Topic");
		}
		// A load message that requires ack is never cached. It is rebuilt and returned fresh on
		// every call.
		boolean thisPreserveLoadMessage = true;
		lock();
		final TopicMessage theTopicMessage;
		try {
			if (theTopicLoadMessage == null) {
				theTopicLoadMessage = theTopic.createLoadMessage();
				if (isLoadAckRequired()) {
					theTopicLoadMessage.setAckRequired();
					thisPreserveLoadMessage = false;
				}
				final String[] theRequiredHeaders = getLoadHeaders();
				if (theRequiredHeaders != null) {
					theTopicLoadMessage.setHeaders(theRequiredHeaders);
				}
				populateTopicLoad(theTopicLoadMessage);
			}
			// A cached message is shared by all callers. Rewinding lets each one read from the
			// start.
			theTopicLoadMessage.rewind();
			theTopicMessage = theTopicLoadMessage;
		} catch (final APIException e) {
			// A failed build is discarded so the next call starts again.
			theTopicLoadMessage = null;
			throw e;
		} finally {
			if (thisPreserveLoadMessage == false) {
				theTopicLoadMessage = null;
			}
			unlock();
		}
		return theTopicMessage;
	}

	/**
	 * Called to populate the specified TopicMessage with the current set of
	 * Topic Data.
	 * 
	 * @param topicLoadMessage
	 *            the TopicLoad Message to populate.
	 * @throws APIException
	 *             if an error occurs.
	 */
	protected abstract void populateTopicLoad(final TopicMessage topicLoadMessage) throws APIException;

	/**
	 * {@inheritDoc}
	 */
	public final void startUpdate() throws TimeoutException, APIException {
		if (theTopic == null) {
			throw new APIException("Topic Data is not attached to a Topic");
		}
		// ReentrantLock would let this thread lock again. Nested update blocks are refused so that
		// one endUpdate or abortUpdate releases the block.
		if (theLock.isHeldByCurrentThread()) {
			throw new APIException("Data is already locked by current thread");
		}
		// On success the lock stays held after return and is released by endUpdate or abortUpdate.
		lock();
		thisIsUpdating = true;
		thisHasUpdateErrors = false;
		try {
			startUpdateSupport();
		} catch (final Exception e) {
			// A failed start releases the lock here, because the caller has no block to end.
			thisIsUpdating = false;
			unlock();
			throw new APIException("Unable to start update", e);
		}
	}

	/**
	 * Called to perform processing required for a Topic Data update to start.
	 * 
	 * @throws APIException
	 *             if an error occurs
	 */
	protected abstract void startUpdateSupport() throws APIException;

	/**
	 * {@inheritDoc}
	 */
	public final boolean update(final TopicMessage updateMessage) throws APIException {
		if (updateMessage == null) {
			return false;
		}
		// Checked outside the try, so a call with no update block does not flag errors in another
		// block.
		checkUpdateAllowed();
		try {
			// Only DataMessageImpl is accepted. Any other type fails the cast, flags errors and
			// throws APIException.
			final DataMessageImpl dataMessage = (DataMessageImpl) updateMessage;
			final int currentPosition = dataMessage.bufferPosition();
			updateMessage.rewind();
			final boolean updated = updateSupport(updateMessage);
			// The caller's read position is restored only when updateSupport returns normally.
			dataMessage.bufferPosition(currentPosition);
			return updated;
		} catch (final Throwable theFailedUpdate) {
			// Once flagged, further updates and deltas in this block fail, and endUpdate discards
			// the changes.
			errorsInUpdate();
			throw new APIException("Update of Topic Data Failed", theFailedUpdate);
		}
	}

	/**
	 * Checks that update is allowed.
	 * 
	 * @throws APIException
	 *             if the current thread has not started an Update Block, or if
	 *             an error has occurred in the current Update block.
	 */
	protected final void checkUpdateAllowed() throws APIException {
		if (theLock.isHeldByCurrentThread() && thisIsUpdating) {
			if (thisHasUpdateErrors) {
				throw new APIException("Errors have occurred in this update block");
			}
			return;
		}
		throw new APIException("Data is not locked for update by the current thread");
	}

	/**
	 * Called to apply the specified update message to the Topic Data.
	 * 
	 * @param updateMessage
	 *            the Message to apply.
	 * @return true if the contents of the message were used to update the data
	 *         or false if not (e.g. sequence error).
	 * 
	 * @throws APIException
	 *             if an error occurs
	 */
	protected abstract boolean updateSupport(final TopicMessage updateMessage) throws APIException;

	/**
	 * Flags that errors have occurred in the current update block.
	 */
	public final void errorsInUpdate() {
		thisHasUpdateErrors = true;
	}

	/**
	 * @return true if errors have occurred in the current update block
	 */
	public final boolean hasUpdateErrors() {
		return thisHasUpdateErrors;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void abortUpdate() {
		// This does nothing unless the current thread holds an update block.
		if (thisIsUpdating && theLock.isHeldByCurrentThread()) {
			try {
				abortUpdateSupport();
			} finally {
				thisIsUpdating = false;
				thisHasUpdateErrors = false;
				unlock();
			}
		}
	}

	/**
	 * Called to perform processing required when the topic data update block is
	 * aborted. If an update is aborted any existing changes since the last
	 * successful delta should be lost or retained to 'complete' the delta
	 * message.
	 * 
	 */
	protected abstract void abortUpdateSupport();

	/**
	 * {@inheritDoc}
	 */
	public final void endUpdate() {
		if (thisIsUpdating && theLock.isHeldByCurrentThread()) {
			try {
				// Discard the changes if errors occurred in the update block.
				if (thisHasUpdateErrors) {
					abortUpdateSupport();
				} else if (endUpdateSupport()) {
					// The cached load message is dropped only when the data actually changed.
					theTopicLoadMessage = null;
				}
			} finally {
				thisIsUpdating = false;
				thisHasUpdateErrors = false;
				unlock();
			}
		}
	}

	/**
	 * Called to perform processing required when the topic data update block
	 * ends.
	 * 
	 * @return true if the topic data has changed since the last end update
	 *         call, in which case the cached load message is discarded
	 */
	protected abstract boolean endUpdateSupport();

	/**
	 * {@inheritDoc}
	 */
	public final TopicMessage generateDeltaMessage(final String... headerValues) throws APIException {
		return generateDeltaMessageSupport(false, headerValues);
	}

	/**
	 * {@inheritDoc}
	 */
	public final TopicMessage generateAckDeltaMessage(final String... headerValues) throws APIException {
		return generateDeltaMessageSupport(true, headerValues);
	}

	/**
	 * Utility method to support both with and without acknowledgment delta
	 * messages.
	 * 
	 * @param isAck
	 *            true to generate an acknowledged delta message
	 * @param headerValues
	 *            the header values for the generated message
	 * @return a {@link TopicMessage} containing the delta to publish
	 * @throws APIException
	 *             if there is no current update block, errors have occurred in
	 *             it, or the message can not be built.
	 */
	private TopicMessage generateDeltaMessageSupport(final boolean isAck, final String... headerValues)
			throws APIException {
		// Deltas can only be built inside this thread's update block.
		if (theLock.isHeldByCurrentThread() && thisIsUpdating) {
			if (thisHasUpdateErrors) {
				throw new APIException("Errors have occurred in this update block");
			}
			try {
				final TopicMessage deltaMessage = theTopic.createDeltaMessage();
				if (isAck) {
					deltaMessage.setAckRequired();
				}
				deltaMessage.setHeaders(headerValues);
				// With no changes the delta carries only its headers.
				if (hasChanges()) {
					populateDeltaMessage(deltaMessage);
				}
				deltaMessage.rewind();
				return deltaMessage;
			} catch (final Throwable theFailedToBuildDelta) {
				// A failed build poisons the rest of the block, as a failed update does.
				errorsInUpdate();
				throw new APIException("Unable to build delta Message", theFailedToBuildDelta);
			}
		}
		throw new APIException("There is no current update block");
	}

	/**
	 * {@inheritDoc}
	 */
	public final void publishMessage(final TopicMessage message) throws APIException {
		if (theTopic == null) {
			throw new APIException("Data is not attached to a Topic");
		}
		theTopic.getTopicProvider().publishMessage(message);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void publishExclusiveMessage(final TopicMessage message, final TopicClient client) throws APIException {
		if (theTopic == null) {
			throw new APIException("Data is not attached to a Topic");
		}
		theTopic.getTopicProvider().publishExclusiveMessage(message, client);
	}

	/**
	 * Called to populate a delta message with the changes to the Topic Data.
	 * <P>
	 * This method is only called when there are changes to report; the
	 * topicDeltaMessage has already been created with its headers set.
	 * 
	 * @param topicDeltaMessage
	 *            the Message to populate
	 * @throws APIException
	 *             if an error occurs
	 */
	protected abstract void populateDeltaMessage(final TopicMessage topicDeltaMessage) throws APIException;

	/**
	 * Utility method to wrap locking of the Lock.
	 * 
	 * @throws TimeoutException
	 *             on timeout
	 */
	public final void lock() throws TimeoutException {
		for (;;) {
			try {
				// An interrupt during the wait restores the interrupt flag and ends the wait.
				if (theLock.tryLock(theLockTimeout, TimeUnit.MILLISECONDS)) {
					return;
				}
				throw new TimeoutException("Unable to acquire lock on Topic Data after " + theLockTimeout
						+ " milliseconds");
			} catch (final InterruptedException theInterruption) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("Interrupted while waiting for lock on Topic Data");
			}
		}
	}

	/**
	 * Utility method to wrap unlocking of the Lock.
	 */
	public final void unlock() {
		// ReentrantLock.unlock throws IllegalMonitorStateException if this thread does not hold
		// the lock.
		theLock.unlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public long getLockTimeout() {
		return theLockTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLockTimeout(final long timeoutMilliseconds) throws APIException {
		// The timeout must be at least 1 ms.
		if (timeoutMilliseconds < 1) {
			throw new APIException("Invalid timeout value " + timeoutMilliseconds);
		}
		theLockTimeout = timeoutMilliseconds;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean updateAndPublish(final TopicMessage updateMessage) throws APIException {
		// Started outside the try, so a failed start never reaches endUpdate. endUpdate still runs
		// when update returns false.
		startUpdate();
		try {
			if (!update(updateMessage)) {
				return false;
			}
			// A delta is built and published only when the topic has subscribers.
			if (theTopic.hasSubscribers()) {
				publishMessage(generateDeltaMessage());
			}
			return true;
		} finally {
			endUpdate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setLoadHeaders(final String... theHeaderValues) throws APIException {
		lock();
		try {
			// An empty array is treated the same as null: no load headers.
			if (theHeaderValues == null || theHeaderValues.length == 0) {
				theLoadHeaders = null;
			} else {
				// The array is kept as given, not copied.
				theLoadHeaders = theHeaderValues;
			}
			// We want to rebuild the Load message with the new headers when
			// next required.
			theTopicLoadMessage = null;
		} finally {
			unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final String[] getLoadHeaders() {
		return theLoadHeaders;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setLoadAckRequired(final boolean ackRequired) throws APIException {
		lock();
		try {
			thisRequiresLoadAck = ackRequired;
			// We have to rebuild the Topic Load Message at some time.
			theTopicLoadMessage = null;
		} finally {
			unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isLoadAckRequired() {
		return thisRequiresLoadAck;
	}
}
