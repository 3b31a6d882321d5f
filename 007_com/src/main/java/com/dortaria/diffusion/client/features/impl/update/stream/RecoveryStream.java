/*
 * Retries creation of an update stream after a failure, resending the first value of the recovery
 * buffer. recover serialises that value and calls retry, which counts attempts and schedules
 * requestNewStream on the recovery executor after the retry interval. A cluster routing failure
 * goes back through retry, while any other failure or an exhausted retry count goes to the
 * stream's onSetFailed. Success goes to its onSetComplete. Set calls made meanwhile are buffered
 * by the inherited pending-stream logic.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateStreamRetryLimitException;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class RecoveryStream<T> extends AbstractPendingStream<T> {

	/**
	 * Starts at 1 and grows by one for each scheduled attempt; retry explains the limit
	 * arithmetic.
	 */
	private final AtomicInteger numberOfRetryAttempts;
	private final UpdateStreamImpl<T> stream;
	/**
	 * Every scheduled attempt is kept so that onSetFailed can cancel them; entries are never
	 * removed.
	 */
	private final List<ScheduledFuture<?>> futures;
	private final UpdateStreamRecovery<T> recovery;

	RecoveryStream(UpdateStreamImpl<T> stream, UpdateStreamRecovery<T> recovery) {
		// The parent's buffer takes the recovery's first buffered value as its initial value and
		// the recovery's buffer size as its limit. An empty recovery buffer makes get(0) throw
		// here.
		super(
				stream,
				recovery.getUpdateBuffer().get(0),
				recovery.getDataType(),
				recovery.getToValueBytes(),
				recovery.getToValueOrDeltaBytes(),
				recovery.getValidateService(),
				recovery.getUpdateService(),
				recovery.getSetService(),
				recovery.getUpdateBufferSize());
		// Same reference as the superclass field; it serves as the lock in onSetFailed.
		this.stream = getStream();
		this.recovery = recovery;
		this.numberOfRetryAttempts = new AtomicInteger(1);
		this.futures = new ArrayList<>();
	}

	@Override
	public CompletableFuture<TopicCreationResult> validate() {
		// Validation is refused while recovery is in progress.
		throw new IllegalStateException("stream is attempting recovery");
	}

	@Override
	public boolean onSetFailed(Throwable ex) {
		synchronized (stream) {
			// The stream switches to a failed delegate that keeps the last value, and every
			// buffered future fails with the cause wrapped in InvalidUpdateStreamException.
			stream.setDelegate(new InvalidSetStream<>(ex, getNextValue()));
			getDeferredUpdates().forEach(update -> update.getFirst().completeExceptionally(new InvalidUpdateStreamException(ex)));
		}
		// Cancellation happens outside the stream lock and interrupts an attempt that is already
		// running.
		futures.forEach(future -> future.cancel(true));
		return true;
	}

	/**
	 * Schedules a retry using the first buffered update as the initial value.
	 */
	void recover() {
		// The buffer is read through the stream; its first element is the value that is resent.
		List<T> updateBuffer = stream.getUpdateBuffer();
		T initialValue = updateBuffer.get(0);
		DataType<T> dataType = getDataType();
		// Same null rule as set, checked before serialisation.
		if (initialValue == null && !(dataType instanceof Int64DataTypeImpl)
				&& !(dataType instanceof DoubleDataTypeImpl) && !(dataType instanceof StringDataTypeImpl)) {
			throw new IllegalArgumentException("null can only be passed for int64, double or string topics");
		}
		IBytes bytes = (IBytes) dataType.toBytes(initialValue);
		try {
			retry(bytes);
		} catch (UpdateStreamRetryLimitException ex1) {
			// A retry limit already reached on this first call is reported straight to the stream.
			stream.onSetFailed(ex1);
		}
	}

	/**
	 * Synchronized on this object so that the check and the increment cannot interleave between
	 * callback threads.
	 */
	synchronized void retry(IBytes bytes) throws UpdateStreamRetryLimitException {
		// Example with a retry count of 3: the counter passes 1, 2 and 3, scheduling three
		// attempts, and the fourth call throws. A count of 0 throws on the first call.
		if (numberOfRetryAttempts.get() > recovery.getNumberOfRetries()) {
			throw new UpdateStreamRetryLimitException("the number of retry attempts has exceeded the limit");
		}
		numberOfRetryAttempts.getAndIncrement();
		futures.add(recovery
				.getExecutor()
				.schedule(() -> requestNewStream(bytes), recovery.getRetryInterval(), TimeUnit.MILLISECONDS));
	}

	void requestNewStream(IBytes bytes) {
		// A topic specification selects an add-and-set request; otherwise a create-stream-and-set
		// request is sent. Both carry the same bytes and constraint.
		if (recovery.isAddAndSetStream()) {
			recovery
					.getStreamAddAndSetTopicService()
					.sendCommand(
							new AddAndSetTopicRequest(
									recovery.getPath(),
									recovery.getTopicSpecification(),
									bytes,
									recovery.getConstraint()))
					.whenComplete(
							(r, ex) -> {
								if (ex != null) {
									// Only cluster routing failures are retried, each time with
									// the same bytes; every other failure is final.
									if (ex instanceof ClusterRoutingException) {
										try {
											retry(bytes);
										} catch (UpdateStreamRetryLimitException ex1) {
											stream.onSetFailed(ex1);
										}
									} else {
										stream.onSetFailed(ex);
									}
								} else {
									stream.onSetComplete(r);
								}
							});
		} else {
			recovery
					.getCreateStreamAndSetService()
					.sendCommand(
							new CreateUpdateStreamAndSetRequest(
									recovery.getPath(),
									recovery.getTopicType(),
									bytes,
									recovery.getConstraint()))
					.whenComplete(
							(r, ex) -> {
								if (ex != null) {
									if (ex instanceof ClusterRoutingException) {
										try {
											retry(bytes);
										} catch (UpdateStreamRetryLimitException ex1) {
											stream.onSetFailed(ex1);
										}
									} else {
										stream.onSetFailed(ex);
									}
								} else {
									stream.onSetComplete(r);
								}
							});
		}
	}

	synchronized int getRetryAttempts() {
		return numberOfRetryAttempts.get();
	}
}
