/*
 * Buffers values passed to set while an update stream is still being created, then hands the
 * stream over to a SetStream once creation succeeds. Each set call records its future and value in
 * a list guarded by the parent stream's monitor, up to a configurable limit, and also becomes the
 * value get returns. When onSetComplete arrives, the parent stream's delegate is replaced first
 * and the buffer is then flushed. If the server retains values and supports conflation, one
 * request carries only the final buffered value. Otherwise each buffered value is sent on its own,
 * and each caller's future is completed from the result of the request that carried it.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateStreamBufferException;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

import java8.util.Objects;
import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiFunction;

import net.jcip.annotations.GuardedBy;

/**
 * Behaviour for an update stream when it is waiting for the stream to be created.
 *
 * @param <T> the type of value in the stream
 */
abstract class AbstractPendingStream<T> implements InternalUpdateStream<T> {

	/**
	 * The stream this object serves as delegate for; its monitor also guards nextValue and
	 * deferredUpdates.
	 */
	private final UpdateStreamImpl<T> stream;
	/**
	 * Value the stream was created with; the conflating flush computes its request bytes from this
	 * value to the last buffered one.
	 */
	private final T initialValue;
	private final DataType<T> dataType;
	/**
	 * Each function maps (old, new) to request content; onSetComplete gives the SetStream the
	 * delta-capable one only when the server retains the value.
	 */
	private final BiFunction<T, T, IBytes> toValueBytes;
	private final BiFunction<T, T, IBytes> toValueOrDeltaBytes;
	private final ServiceReference<UpdateStreamId, Void> validateService;
	private final ServiceReference<UpdateStreamRequest, Void> updateService;
	private final ServiceReference<UpdateStreamRequest, Void> setService;
	/**
	 * Maximum number of buffered set calls; any negative value disables the check in addToBuffer.
	 */
	private final int updateBufferLimit;

	/**
	 * Most recent value accepted by set, starting at initialValue; it becomes the SetStream's
	 * starting value once creation completes.
	 */
	@GuardedBy("stream")
	private T nextValue;
	/**
	 * Each pair holds a caller's future and the value it passed to set, in call order; nothing
	 * here is sent before onSetComplete.
	 */
	@GuardedBy("stream")
	private final List<Pair<CompletableFuture<TopicCreationResult>, T>> deferredUpdates;

	/**
	 * Create an instance of this.
	 *
	 * @param stream the parent stream
	 * @param initialValue the initial value of the stream
	 * @param dataType the data type used to serialize or deserialize new values on the stream
	 * @param toValueBytes function to compute the value bytes of an update
	 * @param toValueOrDeltaBytes function to compute the value or delta bytes of an update
	 * @param validateService service to send validate requests
	 * @param updateService service to send update stream update requests for delta or value
	 * @param setService service to send update stream update requests with value as content
	 * @param updateBufferLimit the maximum number of updates that can be buffered before further updates fail
	 */
	AbstractPendingStream(
	                      UpdateStreamImpl<T> stream,
	                      T initialValue,
	                      DataType<T> dataType,
	                      BiFunction<T, T, IBytes> toValueBytes,
	                      BiFunction<T, T, IBytes> toValueOrDeltaBytes,
	                      ServiceReference<UpdateStreamId, Void> validateService,
	                      ServiceReference<UpdateStreamRequest, Void> updateService,
	                      ServiceReference<UpdateStreamRequest, Void> setService,
	                      int updateBufferLimit) {
		this.stream = stream;
		this.initialValue = initialValue;
		this.dataType = dataType;
		this.toValueBytes = toValueBytes;
		this.toValueOrDeltaBytes = toValueOrDeltaBytes;
		this.validateService = validateService;
		this.updateService = updateService;
		this.setService = setService;
		this.updateBufferLimit = updateBufferLimit;
		this.nextValue = initialValue;
		this.deferredUpdates = new ArrayList<>(0);
	}

	@Override
	public T get() {
		synchronized (stream) {
			return nextValue;
		}
	}

	@Override
	public CompletableFuture<TopicCreationResult> set(T value) {
		// Null is rejected before anything is buffered unless the data type is int64, double or
		// string.
		if (value == null && !(dataType instanceof Int64DataTypeImpl) && !(dataType instanceof DoubleDataTypeImpl)
				&& !(dataType instanceof StringDataTypeImpl)) {
			throw new IllegalArgumentException("null can only be passed for int64, double or string topics");
		}
		CompletableFuture<TopicCreationResult> result = new WaitProtectedCompletableFuture<>();
		synchronized (stream) {
			try {
				// Buffering comes first so that an overflow leaves nextValue unchanged.
				addToBuffer(result, value);
				nextValue = value;
			} catch (UpdateStreamBufferException ex) {
				stream.onSetFailed(ex);
				result.completeExceptionally(ex);
				deferredUpdates.forEach(update -> update.getFirst().completeExceptionally(ex));
			}
		}
		return result;
	}

	@Override
	public boolean onSetComplete(CreateUpdateStreamResponse response) {
		synchronized (stream) {
			// The delegate is swapped before flushing, so calls made after the lock is released go
			// to the SetStream, which starts from the last value buffered here.
			stream.setDelegate(
				new SetStream<>(
					stream,
					response,
					validateService,
					response.isRetainsValue() ? updateService : setService,
					response.isRetainsValue() ? toValueOrDeltaBytes : toValueBytes,
					nextValue));
			if (!deferredUpdates.isEmpty()) {
				// A retaining, conflating server needs only the final buffered value; in every
				// other case each buffered value is sent separately.
				if (response.isRetainsValue() && response.isSupportsConflation()) {
					processPendingUpdatesRetainsValue(response);
				} else {
					processPendingUpdatesDoesntRetainValue(response);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onValidateComplete(CreateUpdateStreamResponse response) {
		// A pending stream never sends a validate request, so a validate callback reaching it is
		// an out-of-step call.
		throw new IllegalStateException("No validate request has been sent");
	}

	@Override
	public boolean onValidateFailed(Throwable ex) {
		throw new IllegalStateException("No validate request has been sent");
	}

	/**
	 * These accessors take no lock, unlike get; reading or changing the guarded state concurrently
	 * needs the stream monitor held.
	 */
	public final T getNextValue() {
		return nextValue;
	}

	public final void setNextValue(T nextValue) {
		this.nextValue = nextValue;
	}

	public final UpdateStreamImpl<T> getStream() {
		return stream;
	}

	public final DataType<T> getDataType() {
		return dataType;
	}

	/**
	 * Returns the live list rather than a copy, so subclasses can complete the buffered futures
	 * directly.
	 */
	public final List<Pair<CompletableFuture<TopicCreationResult>, T>> getDeferredUpdates() {
		return deferredUpdates;
	}

	private void processPendingUpdatesRetainsValue(CreateUpdateStreamResponse response) {
		// Called only with a non-empty buffer. Example: values a, b and c buffered over initial
		// value x give one request with the bytes for (x, c), and all three futures share its
		// outcome.
		int lastIndex = deferredUpdates.size() - 1;
		T last = deferredUpdates.get(lastIndex).getSecond();
		// Objects.equals accepts nulls; when the last value equals the initial one nothing is sent
		// and every future completes with EXISTS.
		if (!Objects.equals(initialValue, last)) {
			updateService
					.sendCommand(new UpdateStreamRequest(response.getStreamId(), toValueOrDeltaBytes.apply(initialValue, last)))
					.whenComplete(
							(id, e) -> {
								// On a send failure the last value is pushed back into the
								// stream's buffer before the failure is reported. If that push
								// overflows, the overflow exception replaces the send error for
								// every future.
								if (e != null) {
									try {
										stream.addToBuffer(last);
										stream.onSetFailed(e);
										deferredUpdates.forEach(update -> update.getFirst().completeExceptionally(e));
									} catch (UpdateStreamBufferException ex) {
										stream.onSetFailed(ex);
										deferredUpdates.forEach(update -> update.getFirst().completeExceptionally(ex));
									}
								} else {
									stream.onSetComplete(response);
									deferredUpdates.forEach(update -> update.getFirst().complete(TopicCreationResult.EXISTS));
								}
							});
		} else {
			deferredUpdates.forEach(update -> update.getFirst().complete(TopicCreationResult.EXISTS));
		}
	}

	private void processPendingUpdatesDoesntRetainValue(CreateUpdateStreamResponse response) {
		deferredUpdates.forEach(
				update -> setService
						.sendCommand(new UpdateStreamRequest(response.getStreamId(), (IBytes) dataType.toBytes(update.getSecond())))
						.thenAccept(r -> {
							stream.onSetComplete(response);
							update.getFirst().complete(TopicCreationResult.EXISTS);
						})
						.exceptionally(
								e -> {
									try {
										stream.addToBuffer(update.getSecond());
										stream.onSetFailed(e);
										update.getFirst().completeExceptionally(e);
									} catch (UpdateStreamBufferException ex) {
										stream.onSetFailed(ex);
										update.getFirst().completeExceptionally(ex);
									}
									return null;
								}));
	}

	private void addToBuffer(CompletableFuture<TopicCreationResult> result, T value) throws UpdateStreamBufferException {
		// Example with a limit of 2: two calls are buffered and the third throws. A limit of 0
		// rejects the first call, and -1 never throws.
		if (updateBufferLimit > -1 && updateBufferLimit == deferredUpdates.size()) {
			throw new UpdateStreamBufferException("the update stream buffer has exceeded its limit of " + updateBufferLimit);
		}
		deferredUpdates.add(Pair.of(result, value));
	}

	/**
	 * Clears the deferred update buffer.
	 */
	final void clearDeferredUpdateBuffer() {
		// The futures removed here are not completed by this method.
		deferredUpdates.clear();
	}
}
