/*
 * Holds the settings needed to create an update stream again after it has failed, together with a
 * bounded buffer of updates made in the meantime. RecoveryStream reads these values through the
 * accessors to build its creation requests and its pending-stream buffer. It takes the first
 * buffered update as the value to resend. Only add and clear change the buffer, and only
 * setUpdateBufferSize changes its limit. Nothing here takes a lock.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStreamBufferException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import java8.util.function.BiFunction;

final class UpdateStreamRecovery<T> {
	private final String path;
	private final TopicType topicType;
	private final DataType<T> dataType;
	/**
	 * May be null; null selects the create-stream-and-set path instead of add-and-set.
	 */
	private final TopicSpecification topicSpecification;
	private final UpdateConstraint constraint;
	private final BiFunction<T, T, IBytes> toValueBytes;
	private final BiFunction<T, T, IBytes> toValueOrDeltaBytes;
	private final ServiceReference<UpdateStreamId, Void> validateService;
	private final ServiceReference<UpdateStreamRequest, Void> updateService;
	private final ServiceReference<UpdateStreamRequest, Void> setService;
	/**
	 * RecoveryStream uses exactly one of these two creation services per attempt, chosen by
	 * isAddAndSetStream.
	 */
	private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createStreamAndSetService;
	private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService;
	/**
	 * Maximum number of scheduled attempts; RecoveryStream's counter starts at 1 and fails once it
	 * goes past this value.
	 */
	private final int numberOfRetries;
	/**
	 * Delay before each attempt; RecoveryStream passes it to the executor as milliseconds.
	 */
	private final int retryInterval;
	/**
	 * Updates in arrival order. Element 0 is the value a recovery resends, so the list must hold
	 * at least one element before a RecoveryStream is built.
	 */
	private final List<T> updateBuffer;
	/**
	 * Not final, so the limit can change after construction. A RecoveryStream copies it once in
	 * its constructor, so later changes do not reach its pending buffer.
	 */
	private int updateBufferSize;
	private final ScheduledExecutorService backgroundThreadPool;

	UpdateStreamRecovery(
		String path,
		TopicType topicType,
		DataType<T> dataType,
		TopicSpecification topicSpecification,
		UpdateConstraint constraint,
		BiFunction<T, T, IBytes> toValueBytes,
		BiFunction<T, T, IBytes> toValueOrDeltaBytes,
		ServiceReference<UpdateStreamId, Void> validateService,
		ServiceReference<UpdateStreamRequest, Void> updateService,
		ServiceReference<UpdateStreamRequest, Void> setService,
		ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createStreamAndSetService,
		ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService,
		int numberOfRetries,
		int retryInterval,
		int updateBufferSize,
		ScheduledExecutorService backgroundThreadPool) {
		this.path = path;
		this.topicType = topicType;
		this.dataType = dataType;
		this.topicSpecification = topicSpecification;
		this.constraint = constraint;
		this.toValueBytes = toValueBytes;
		this.toValueOrDeltaBytes = toValueOrDeltaBytes;
		this.validateService = validateService;
		this.updateService = updateService;
		this.setService = setService;
		this.createStreamAndSetService = createStreamAndSetService;
		this.streamAddAndSetTopicService = streamAddAndSetTopicService;
		this.numberOfRetries = numberOfRetries;
		this.retryInterval = retryInterval;
		this.updateBufferSize = updateBufferSize;
		this.updateBuffer = new ArrayList<>(0);
		this.backgroundThreadPool = backgroundThreadPool;

	}

	TopicType getTopicType() {
		return topicType;
	}

	DataType<T> getDataType() {
		return dataType;
	}

	UpdateConstraint getConstraint() {
		return constraint;
	}

	BiFunction<T, T, IBytes> getToValueBytes() {
		return toValueBytes;
	}

	BiFunction<T, T, IBytes> getToValueOrDeltaBytes() {
		return toValueOrDeltaBytes;
	}

	ServiceReference<UpdateStreamId, Void> getValidateService() {
		return validateService;
	}

	ServiceReference<UpdateStreamRequest, Void> getUpdateService() {
		return updateService;
	}

	ServiceReference<UpdateStreamRequest, Void> getSetService() {
		return setService;
	}

	ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> getCreateStreamAndSetService() {
		return createStreamAndSetService;
	}

	ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> getStreamAddAndSetTopicService() {
		return streamAddAndSetTopicService;
	}

	String getPath() {
		return path;
	}

	int getNumberOfRetries() {
		return numberOfRetries;
	}

	/**
	 * Returns the list itself; adding through it bypasses the limit checked in add.
	 */
	List<T> getUpdateBuffer() {
		return updateBuffer;
	}

	int getRetryInterval() {
		return retryInterval;
	}

	int getUpdateBufferSize() {
		return updateBufferSize;
	}

	void setUpdateBufferSize(int size) {
		this.updateBufferSize = size;
	}

	ScheduledExecutorService getExecutor() {
		return backgroundThreadPool;
	}

	TopicSpecification getTopicSpecification() {
		return topicSpecification;
	}

	void add(T update) throws UpdateStreamBufferException {
		// Example with a size of 3: three adds succeed and the fourth throws, leaving the buffer
		// unchanged. A size of 0 or below rejects every add, so no negative value means unlimited
		// here.
		if (updateBuffer.size() + 1 > updateBufferSize) {
			throw new UpdateStreamBufferException("the update stream buffer has exceeded its limit of " + updateBufferSize);
		}
		updateBuffer.add(update);
	}

	void clear() {
		// Only the contents are removed; the size limit stays as it is.
		updateBuffer.clear();
	}

	boolean isAddAndSetStream() {
		// A non-null specification makes RecoveryStream.requestNewStream send an
		// AddAndSetTopicRequest.
		return topicSpecification != null;
	}
}
