package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A {@link NetworkChannel} to handle SSL communications.
 * <p>
 * Two buffers are involved in the process. The raw bytes read from the wire are read into the encrypted buffer, then
 * unwrapped and placed into the plaintext buffer supplied by the caller. The encrypted buffer is compacted after each
 * unwrap so bytes can still be read from the wire.
 */
@NotThreadSafe
public final class SSLNetworkChannel extends NetworkChannel {

	/**
	 * Number of times to retry locking and writing on a non-blocking write. Occasionally there can be contention for
	 * the SSL engine from other IO multiplexers.
	 */
	private static final int NON_BLOCKING_WRITE_LOCK_RETRIES =
			ConfigurationUtils.getIntegerSystemProperty(
					"diffusion.ssl.non_blocking_write_lock_retries", 10);

	/**
	 * Number of times to retry locking and reading on a non-blocking read. Occasionally there can be contention for
	 * the SSL engine from other IO multiplexers.
	 */
	private static final int NON_BLOCKING_READ_LOCK_RETRIES =
			ConfigurationUtils.getIntegerSystemProperty(
					"diffusion.ssl.non_blocking_read_lock_retries", 10);

	private static final String DISABLE_HOST_VERIFICATION_PROPERTY = "diffusion.disable.ssl.host.verification";

	/**
	 * Whether host verification is disabled on outbound connections.
	 */
	private static final boolean HOST_VERIFICATION_DISABLED =
			ConfigurationUtils.getBooleanSystemProperty(DISABLE_HOST_VERIFICATION_PROPERTY);

	/** The Logger */
	private static final Logger LOG = I18nLogger.getLogger(SSLNetworkChannel.class);

	private static final ByteBuffer EMPTY_BYTE_BUFFER =
		ByteBuffer.allocate(0);

	private final SSLEngine sslEngine;

	// Marker values for encryptedInboundBuffer: in use by a read, or no kept bytes.
	private static final ByteBuffer RESERVED =
			ByteBuffer.allocate(0).asReadOnlyBuffer();
	/**
	 * The markers are distinct instances compared by identity, and are never read from or
	 * unwrapped.
	 */
	private static final ByteBuffer NO_INBOUND_BUFFER =
			ByteBuffer.allocate(0).asReadOnlyBuffer();

	private static final AtomicReferenceFieldUpdater<SSLNetworkChannel, ByteBuffer> INBOUND_BUFFER =
			AtomicReferenceFieldUpdater.newUpdater(
					SSLNetworkChannel.class, ByteBuffer.class, "encryptedInboundBuffer");

	/**
	 * Encrypted bytes kept between reads. Updated through {@link #INBOUND_BUFFER}; holds {@link #RESERVED} while a read
	 * is using it, {@link #NO_INBOUND_BUFFER} when nothing is kept and null once released.
	 */
	private volatile ByteBuffer encryptedInboundBuffer = NO_INBOUND_BUFFER;

	/**
	 * Plaintext waiting to be wrapped, because the SSL engine was in use or not all of it could be wrapped.
	 */
	private volatile ByteBuffer remainingBuffer;

	/**
	 * Log levels are sampled once per channel.
	 */
	private final boolean thisIsTraceLogging = LOG.isTraceEnabled();
	private final boolean thisIsDebugLogging = LOG.isDebugEnabled();

	/**
	 * The minimum size required to guarantee we can read an OK result from a read operation.
	 */
	private final int minimumReadBufferSize;

	/**
	 * Size of buffer required for doing an SSL wrap. Buffers for writing must be at least this size.
	 */
	private final int outboundPacketSize;

	/**
	 * Must be large enough to unwrap any single packet. This buffer can be substantially smaller than the readBuffer
	 * that the client passes to {@link #read(ByteBuffer)}.
	 */
	private final int inboundPacketSize;

	SSLEngine getSSLEngine() {
		return sslEngine;
	}

	/**
	 * Shared with callers that must serialize their own engine use against reads and writes here.
	 */
	Lock getWrapLock() {
		return wrapLock;
	}

	boolean hasKeptInboundBytes() {
		final ByteBuffer eib = encryptedInboundBuffer;
		// True only when a real buffer is held, never for a marker or after release.
		return eib != null && eib != RESERVED && eib != NO_INBOUND_BUFFER;
	}

	/**
	 * Used to implement non-blocking mode where this channel is sharing the SSL state with another channel. Used to
	 * queue data when locking fails.
	 */
	private final Lock wrapLock = new ReentrantLock();

	/**
	 * Construct an instance that delegates to the channel passed in.
	 *
	 * @param originalChannel
	 *            The channel to wrap.
	 * @param sslContext
	 *            The SSL Context to create the engine from.
	 * @param clientMode
	 *            Whether the engine operates in client mode.
	 * @param sniHost
	 *            The server hostname used by SNI to get the certificate. null turns off SNI extensions
	 * @param expectedPeerHost
	 *            The peer fully-qualified hostname for the connection. used for host validation. null will disable host
	 *            validation.
	 * @param inputBufferSize
	 *            The preferred size of the input buffer for reading bytes, the actual size required may be larger for
	 *            certain situations
	 * @param outputBufferSize
	 *            The preferred size of the output buffer for writing bytes, the actual size required may be larger for
	 *            certain situations
	 */
	public SSLNetworkChannel(NetworkChannel originalChannel, SSLContext sslContext, boolean clientMode,
			String sniHost, String expectedPeerHost, int inputBufferSize, int outputBufferSize) {
		super(originalChannel);

		sslEngine = sslContext.createSSLEngine(expectedPeerHost, 0);
		sslEngine.setUseClientMode(clientMode);

		if (sniHost != null) {
			enableSNI(sniHost, sslEngine);
		}

		// Endpoint identification is set only when a peer host is known and the property has not
		// disabled it.
		if (expectedPeerHost != null) {
			if (!HOST_VERIFICATION_DISABLED) {
				enableHostVerification(sslEngine);
			}
		}

		final SSLSession session = sslEngine.getSession();
		minimumReadBufferSize = session.getApplicationBufferSize();
		final int packetBufferSize = session.getPacketBufferSize();
		// Each size is at least the session packet size, so one wrap or unwrap fits. For example,
		// a packet size of 16709 and a preferred size of 8192 gives 16709.
		outboundPacketSize = Math.max(packetBufferSize, outputBufferSize);
		inboundPacketSize = Math.max(packetBufferSize, inputBufferSize);
	}

	/**
	 * Attempts to enable SNI extensions on the given SSLEngine using reflection.
	 */
	private static void enableSNI(final String sniHost, final SSLEngine sslEngine) {

		try {
			final Class<?> clazz = Class.forName("com.dortaria.diffusion.io.nio.SNIExtensionEnabler");
			final Method enableSNI = clazz.getMethod("enableSNI", SSLEngine.class, String.class);
			enableSNI.invoke(null, sslEngine, sniHost);
		} catch (final ClassNotFoundException e) {
			// If we can't load the class then we won't be able to use SNI
			LOG.debug("Failed to load SNIExtensionEnabler, does the environment support SNI?", e);
		} catch (final InvocationTargetException e) {
			LOG.debug("An error occurred while enabling SNI.", e);
		} catch (final NoSuchMethodException | IllegalAccessException e) {
			// This should never happen
			throw new AssertionError("Could not access enableSNI.", e);
		}

	}

	/**
	 * Attempts to enable host verification on the given SSLEngine using reflection.
	 *
	 * @param sslEngine
	 *            The engine to configure
	 */
	private static void enableHostVerification(final SSLEngine sslEngine) {
		try {
			final Class<?> clazz = Class.forName("javax.net.ssl.SSLParameters");
			final Method setAlgorithm = clazz.getMethod("setEndpointIdentificationAlgorithm", String.class);
			final SSLParameters sslParameters = sslEngine.getSSLParameters();
			setAlgorithm.invoke(sslParameters, "HTTPS");
			sslEngine.setSSLParameters(sslParameters);
		} catch (final ClassNotFoundException | NoSuchMethodException ex) {
			// If we can't load the class then we won't be able to enable host verification
			LOG.debug("Failed to enable host verification", ex);
		} catch (final InvocationTargetException | IllegalAccessException ex) {
			// This should never happen
			throw new AssertionError("Could not enable host verification", ex);
		}
	}

	/**
	 * Given a property of a set of TLS components separated by ",", restrict the values to a set of allowed
	 * values of that type.
	 *
	 * @param propertyValue
	 *            The value of the system property
	 * @param allowedValues
	 *            The set of allowed values
	 * @return The allowed values present in the property
	 */
	static String[] parseAndRestrictProperty(String propertyValue, String[] allowedValues) {
		// A limit of -1 keeps trailing empty entries. Duplicates collapse in the set, and the
		// result order is not defined. For example, " TLSv1.2,TLSv1.3,foo" with {TLSv1.2, TLSv1.3}
		// allowed gives those two.
		final String[] split = propertyValue.split(",", -1);
		final Set<String> result = new HashSet<>(split.length);
		for (final String c : split) {
			result.add(c.trim());
		}
		result.retainAll(Arrays.asList(allowedValues));
		return result.toArray(new String[0]);
	}

	public void inboundHandshake(ByteBuffer buffer, long writeTimeout) throws IOException {
		startHandShake();

		final ByteBuffer encrypted =
				bufferPool().provideDirect(Math.max(inboundPacketSize, buffer.remaining()));
		// Bytes already read off the socket are part of the handshake. The buffer is sized so they
		// always fit, and the caller's buffer is then cleared to take plaintext.
		encrypted.put(buffer);
		buffer.clear();
		doHandshakeLoop(encrypted, buffer, writeTimeout);
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	/**
	 * Reads and unwraps bytes into {@code plaintext}. Returns the number of plaintext bytes produced, -1 if the end of
	 * the stream has been reached, or -2 if the SSL engine was in use.
	 */
	@Override
	public int read(ByteBuffer plaintext) throws IOException {
		ByteBuffer encrypted = reserveInboundBuffer();
		try {
			final int initialPosition = plaintext.position();
			// Kept bytes may already hold a whole record, so they are unwrapped before touching
			// the socket. The buffer stays in write mode (position is the byte count) between
			// reads.
			if (encrypted.position() > 0) {
				final Status status = unwrapIfEngineFree(encrypted, plaintext);
				final int result = readResult(status, plaintext, initialPosition);
				// Returns early when plaintext was produced, or on overflow when the caller's
				// buffer is below the application buffer size. Reading more wire bytes would not
				// help in that case. Underflow with nothing produced falls through to read the
				// socket.
				if (result != 0 || readableLater(status, plaintext)) {
					return result;
				}
			}
			final int read = super.read(encrypted);
			// Zero and -1 from the socket are passed straight to the caller.
			if (read <= 0) {
				return read;
			}
			final Status status = unwrapIfEngineFree(encrypted, plaintext);
			return readResult(status, plaintext, initialPosition);
		} finally {
			returnInboundBuffer(encrypted);
			// Covers a close that ran while this read held RESERVED, which releaseInboundBuffer
			// had to skip.
			if (!isOpen()) {
				releaseInboundBuffer();
			}
		}
	}

	/**
	 * Attempts to unwrap plaintext bytes if the engine is not in use, checks progress using {@code plaintext} position;
	 */
	private Status unwrapIfEngineFree(ByteBuffer encrypted, ByteBuffer plaintext) throws SSLException {
		int i = 0;
		while (true) {
			if (wrapLock.tryLock()) {
				break;
			}
			// With the default of 10, tryLock is attempted up to 11 times, with spinAWhile between
			// attempts. Returning null makes read return -2.
			if (i >= NON_BLOCKING_READ_LOCK_RETRIES) {
				return null;
			}
			spinAWhile();
			++i;
		}
		try {
			// The flip happens only once the lock is held. On lock failure the buffer stays in
			// write mode and its bytes are kept for the next read.
			encrypted.flip();
			return unwrapAll(encrypted, plaintext).getStatus();
		} finally {
			wrapLock.unlock();
		}
	}

	private int readResult(Status status, ByteBuffer plaintext, int initialPosition) {
		if (status == null) {
			// Unable to unwrap using engine
			return -2;
		}
		// actual remaining / read calculated from position
		final int bytesRead = plaintext.position() - initialPosition;
		// End of stream is reported only when no plaintext came out of this call. Data decrypted
		// alongside the close is returned first, and the -1 comes on the next read.
		if (bytesRead == 0 && status == Status.CLOSED) {
			return -1; // indicate that the channel is closed remotely
		}
		return bytesRead;
	}

	private boolean readableLater(Status status, ByteBuffer plaintext) {
		return status == Status.BUFFER_OVERFLOW && plaintext.remaining() < minimumReadBufferSize;
	}

	/**
	 * Perform an SSL handshake to create a secure connection proxying the buffer.
	 *
	 * @param writeTimeout
	 *            A timeout in milliseconds for write operations
	 *
	 * @throws IOException
	 *             If the handshake does not succeed
	 */
	public void handShake(ByteBuffer plaintext, long writeTimeout) throws IOException {
		startHandShake();
		doHandshakeLoop(bufferPool().provideDirect(inboundPacketSize), plaintext, writeTimeout);
	}

	void startHandShake() throws IOException {
		sslEngine.beginHandshake();
	}

	/**
	 * Bytes that arrived with the last handshake message are kept for the first read. If nothing
	 * is left, or the field no longer holds NO_INBOUND_BUFFER, the buffer goes back to the pool
	 * instead.
	 */
	void endHandShake(ByteBuffer encrypted) {
		if (encrypted.position() == 0 || !casInboundBuffer(NO_INBOUND_BUFFER, encrypted)) {
			bufferPool().release(encrypted);
		}
	}

	private void doHandshakeLoop(ByteBuffer encrypted, ByteBuffer plaintext, long writeTimeout) throws IOException {

		if (thisIsTraceLogging) {
			LOG.trace("'{}:' doHandshake starting", this);
		}
		networkContext().getNetworkStatistics().updateNetworkInbound(plaintext.remaining());

		HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();

		try {
			while (handshakeStatus != HandshakeStatus.FINISHED) {
				if (thisIsTraceLogging) {
					LOG.trace("'{}:' doHandshake loop - status='{}'", this, handshakeStatus);
				}

				switch (handshakeStatus) {
					case NEED_UNWRAP :
						handshakeStatus = doHandshakeRead(encrypted, plaintext);
						break;
					case NEED_WRAP :
						handshakeStatus = doHandshakeWrite(writeTimeout);
						break;
					default :
						// Illegal state
						throw new SSLException("Invalid Handshaking State: Handshake status: " + handshakeStatus);
				}
			}

			//negotiation finished
			if (thisIsTraceLogging) {
				LOG.trace("'{}:' doHandshake finished '{}'", this, encrypted);
			}

			// Encrypted bytes that came with the final handshake message may already hold
			// application data. They are unwrapped into plaintext before being kept.
			encrypted.flip();
			unwrapAll(encrypted, plaintext);
			endHandShake(encrypted);
		} catch(IOException e) {
			// The encrypted buffer is pooled, so it is returned before the failure propagates.
			bufferPool().release(encrypted);
			throw e;
		}
	}

	HandshakeStatus doHandshakeRead(ByteBuffer encrypted, ByteBuffer plaintext) throws IOException {
		if (thisIsTraceLogging) {
			LOG.trace("'{}:' doHandshakeRead starting", this);
		}
		while (true) {
			// Press on with handshake
			encrypted.flip();

			final SSLEngineResult sslResult = unwrap(encrypted, plaintext);
			final HandshakeStatus handshakeStatus = sslResult.getHandshakeStatus();
			switch (sslResult.getStatus()) {

				case OK :
					switch (handshakeStatus) {
						case NEED_WRAP :
							return HandshakeStatus.NEED_WRAP;
						case NEED_TASK :
							if (thisIsTraceLogging) {
								LOG.trace("'{}:' execute delegated task '{}'", this, encrypted);
							}
							executeDelegatedTask();
							break;
						case FINISHED :
						case NOT_HANDSHAKING :
							if (thisIsTraceLogging) {
								LOG.trace("'{}:' doHandshake finished 1 '{}'", this, encrypted);
							}
							return HandshakeStatus.FINISHED;
						default :
					}
					break;

				case BUFFER_UNDERFLOW :
					// Need more encrypted data
					if (handshakeStatus.equals(HandshakeStatus.NEED_WRAP)) {
						return handshakeStatus;
					}
					readHandshakeData(encrypted);
					break;

				case BUFFER_OVERFLOW :
					throw new SSLException("SSL Buffer Overflow");

				default :
					throw new SSLException("SSL Handshake exception: Status: " + sslResult.getStatus() +
							" Handshake status: " + handshakeStatus);
			}
		}
	}

	private int readHandshakeData(ByteBuffer inputBuffer) throws IOException {
		while(true) {
			// Reads the socket channel directly and retries on zero, so this spins until bytes
			// arrive. End of stream fails the handshake.
			final int result = this.getSocketChannel().read(inputBuffer);
			if (thisIsTraceLogging) {
				LOG.trace("'{}:' read result='{}'", this, result);
			}
			if(result > 0) {
				// Only returns if read something
				return result;
			}
			if (result == -1) {
				throw new EOFException("End of stream reading handshake data");
			}
		}
	}

	HandshakeStatus doHandshakeWrite(long writeTimeout) throws IOException {
		if (thisIsTraceLogging) {
			LOG.trace("'{}:' doHandshakeWrite starting", this);
		}
		HandshakeStatus handshakeStatus;
		final ByteBuffer outputBuffer = bufferPool().provideDirect(outboundPacketSize);
		try {
			do {
				final SSLEngineResult sslResult = wrap(EMPTY_BYTE_BUFFER, outputBuffer);
				handshakeStatus = sslResult.getHandshakeStatus();

				if (sslResult.getStatus() != Status.OK) {
					throw new SSLException("Handshaking error: Status: " + sslResult.getStatus() + " Handshake status: " +
							handshakeStatus);
				}
				// Any output is flushed first, then delegated tasks run and the status is read again.
				flush(outputBuffer, writeTimeout);
				outputBuffer.clear();
				if (handshakeStatus == HandshakeStatus.NEED_TASK) {
					executeDelegatedTask();
					handshakeStatus = sslEngine.getHandshakeStatus();
				}
			} while (handshakeStatus == HandshakeStatus.NEED_WRAP);
		} finally {
			bufferPool().release(outputBuffer);
		}
		return handshakeStatus;
	}

	@Override
	public int write(ByteBuffer buffer, long writeTimeout) throws IOException {
		int bytesConsumed = 0;
		while (buffer.hasRemaining()) {
			ByteBuffer outputBuffer = bufferPool().provideDirect(outboundPacketSize);
			try {
				final SSLEngineResult result = wrap(buffer, outputBuffer);
				super.write(outputBuffer, writeTimeout);
				// Counts plaintext consumed, not bytes sent on the wire.
				bytesConsumed += result.bytesConsumed();
			} finally {
				bufferPool().release(outputBuffer);
			}
		}
		return bytesConsumed;
	}

	@Override
	public boolean nonBlockingWriteImmediate(ByteBuffer buffer, ByteBufferPool bufferPool) throws IOException {
		assert !buffer.isDirect() : buffer;

		nonBlockingFlush(bufferPool);
		// Data still waiting from an earlier call must go out first, so new data is appended
		// behind it rather than wrapped now.
		if (remainingBuffer != null) {
			remainingBuffer = accumulateOverflowBuffer(buffer, remainingBuffer, bufferPool);
			return false;
		}
		return wrapAllAndWrite(buffer, bufferPool);
	}

	/**
	 * Wraps the buffer and writes the result. If the engine lock cannot be taken or not all of the buffer could be
	 * wrapped, the buffer is kept as {@link #remainingBuffer}.
	 */
	@MultiplexerOnly
	private boolean wrapAllAndWrite(ByteBuffer buffer, ByteBufferPool bufferPool) throws IOException {
		int i = 0;
		while (true) {
			if (wrapLock.tryLock()) {
				break;
			}
			if (i >= NON_BLOCKING_WRITE_LOCK_RETRIES) {
				// The engine is busy, so the whole buffer is queued. It is wrapped on a later
				// flush via nonBlockingFlushInternal.
				remainingBuffer = buffer;
				return false;
			}
			spinAWhile();
			++i;
		}
		final ByteBuffer outputBuffer;
		try {
			outputBuffer = bufferPool.provideDirect(outboundPacketSize);
			try {
				wrapAll(buffer, outputBuffer);
			} catch (SSLException e) {
				// On a wrap failure both buffers go back to the pool, because neither is kept or
				// written.
				bufferPool.release(outputBuffer);
				bufferPool.release(buffer);
				if (remainingBuffer == buffer) {
					remainingBuffer = null;
				}
				throw e;
			}
		} finally {
			wrapLock.unlock();
		}
		// Wrapping stopped before the end, usually on overflow. The rest is queued and the
		// ciphertext produced so far is still written.
		if (buffer.hasRemaining()) {
			remainingBuffer = buffer;
			super.nonBlockingWriteImmediate(outputBuffer, bufferPool);
			return false;
		}
		// The shared empty buffer is not pooled, so it is never released.
		if (buffer != EMPTY_BYTE_BUFFER) {
			bufferPool.release(buffer);
		}
		remainingBuffer = null;
		final boolean r = super.nonBlockingWriteImmediate(outputBuffer, bufferPool);
		return r;
	}

	private static ByteBuffer accumulateOverflowBuffer(ByteBuffer buffer, ByteBuffer overflow,
			ByteBufferPool bufferPool) {
		final ByteBuffer result;
		if (overflow.capacity() - overflow.limit() >= buffer.remaining()) {
			overflow.compact();
			result = overflow;
		} else {
			// Needs room for both: for example, 100 queued bytes plus 50 new bytes gives a
			// 150-byte buffer. The incoming buffer is released in either branch.
			result = bufferPool.provideHeap(overflow.remaining() + buffer.remaining());
			result.put(overflow);
			bufferPool.release(overflow);
		}
		result.put(buffer);
		result.flip();
		bufferPool.release(buffer);
		return result;
	}

	@Override
	protected boolean nonBlockingFlushInternal(ByteBufferPool bufferPool) throws IOException {
		// Queued plaintext is wrapped only after the ciphertext already pending below has been
		// written, so output order is kept.
		if (!super.nonBlockingFlushInternal(bufferPool)) {
			return false;
		}
		final ByteBuffer rb = remainingBuffer;
		return (rb == null) || wrapAllAndWrite(rb, bufferPool);
	}

	private SSLEngineResult unwrapAll(ByteBuffer encrypted, ByteBuffer plaintext) throws SSLException {
		while (true) {
			final SSLEngineResult result = unwrap(encrypted, plaintext);

			switch (result.getStatus()) {
				case OK :
					if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
						executeDelegatedTask();
					}
					// Position 0 after the compact means every encrypted byte was consumed.
					// Otherwise the rest is flipped back to read mode and unwrapped again.
					if (encrypted.position() == 0) {
						return result;
					}
					encrypted.flip();
					break;

				// Underflow, overflow and closed leave the remaining encrypted bytes compacted in
				// src for a later call.
				case BUFFER_UNDERFLOW :
					return result;

				case BUFFER_OVERFLOW :
					if (thisIsDebugLogging) {
						LOG.debug("SSL Buffer Full plain={} encrypted={} - try increasing input buffer size", plaintext, encrypted);
					}
					return result;

				case CLOSED :
					return result;

				default :
					throw new SSLException("Unwrap error: " + result.getStatus());
			}
		}
	}

	/**
	 * Unwrap the encrypted data in src into dst, then compact src.
	 *
	 * @param src
	 *            The buffer to unwrap
	 * @param dst
	 *            The buffer that receives the bytes read
	 * @return The result of the unwrap operation
	 * @throws SSLException
	 *             if error occurs
	 */
	@SuppressFBWarnings("DCN_NULLPOINTER_EXCEPTION")
	private SSLEngineResult unwrap(final ByteBuffer src, final ByteBuffer dst) throws SSLException {

		if (thisIsTraceLogging) {
			LOG.trace("'{}:' start unwrap - src: '{}',  dst: '{}'", this, src, dst);
		}

		// The marker buffers must never be unwrapped
		assert src != RESERVED : "RESERVED";
		assert src != NO_INBOUND_BUFFER : "NO_INBOUND_BUFFER";

		try {
			final SSLEngineResult result = sslEngine.unwrap(src, dst);
			// Compacting after every unwrap leaves src in write mode, with unconsumed bytes moved
			// to the start. unwrapAll and read rely on position meaning "bytes still held".
			src.compact();

			if (thisIsTraceLogging && LOG.isTraceEnabled()) {
				final int bytesProduced = result.bytesProduced();
				LOG.trace("'{}:' after unwrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}' handshakeStatus: '{}'",
						this, src, dst, result.bytesConsumed(), result.bytesProduced(),
						result.getStatus(), result.getHandshakeStatus());

				if (bytesProduced > 0) {
					// Steps back over the produced bytes and reads them forward again, so dst's
					// position is unchanged after logging.
					dst.position(dst.position() - bytesProduced);
					final byte[] producedBytes = new byte[bytesProduced];
					dst.get(producedBytes);
					LOG.trace("{}: '{}'", this, CharsetUtils.bytesUTF8ToString(producedBytes));
				}
			}

			return result;
		} catch (NullPointerException npe) {
			throw new SSLException(npe);
		}
	}

	/**
	 * Spin-wait for a while. Used between retries when locking the "wrap" lock.
	 */
	private static void spinAWhile() {
		for (int j = 0; j < 10; ++j) {
			Thread.onSpinWait();
		}
	}

	private SSLEngineResult wrap(ByteBuffer byteBuffer, ByteBuffer outputBuffer) throws SSLException {
		final SSLEngineResult result = sslEngine.wrap(byteBuffer, outputBuffer);
		if (result.getStatus() != Status.OK) {
			throw new SSLException("SSL Wrap result [" + result + "]");
		}
		outputBuffer.flip();
		return result;
	}

	private SSLEngineResult doWrap(ByteBuffer byteBuffer, ByteBuffer outputBuffer) throws SSLException {
		final SSLEngineResult result = sslEngine.wrap(byteBuffer, outputBuffer);

		if (thisIsTraceLogging && LOG.isTraceEnabled()) {
			LOG.trace("'{}:' after wrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}' handshakeStatus: '{}'",
					this, byteBuffer, outputBuffer, result.bytesConsumed(), result.bytesProduced(),
					result.getStatus(), result.getHandshakeStatus());
		}

		return result;
	}

	private void wrapAll(ByteBuffer byteBuffer, ByteBuffer outputBuffer) throws SSLException {
		SSLEngineResult result = doWrap(byteBuffer, outputBuffer);

		// Stops on overflow with bytes left; the caller keeps the remainder. CLOSED with bytes
		// left is an error, because that data can never be sent.
		while (byteBuffer.hasRemaining() && (result.getStatus() == Status.OK)) {
			result = doWrap(byteBuffer, outputBuffer);
		}

		if (byteBuffer.hasRemaining() && (result.getStatus() == Status.CLOSED)) {
			throw new SSLException("SSLEngine was closed while trying to flush data");
		}
		outputBuffer.flip();
	}

	private void executeDelegatedTask() {
		while (true) {
			final Runnable runnable = sslEngine.getDelegatedTask();
			if (runnable == null) {
				break;
			}
			runnable.run();
		}
	}

	@Override
	protected boolean hasRemainingOutputData() {
		return super.hasRemainingOutputData() || remainingBuffer != null;
	}

	@Override
	@MultiplexerOnly
	protected boolean doCloseOutbound(ByteBufferPool bufferPool) throws IOException {
		try {
			if (hasRemainingOutputData() && !nonBlockingFlushInternal(bufferPool)) {
				// Partial flush, wait for another OP_FLUSH event
				return false;
			}

			final SSLEngine engine = sslEngine;
			engine.closeOutbound();

			if (!engine.isOutboundDone() && isOpen()) {
				nonBlockingFlushInternal(bufferPool);
				// Wrapping an empty buffer after closeOutbound produces the close message.
				// Returning false waits for another flush event.
				if (remainingBuffer != null || !wrapAllAndWrite(EMPTY_BYTE_BUFFER, bufferPool)) {
					LOG.trace("Could not fully flush close handshake {}", this);
					return false;
				}
			}

			try {
				super.doCloseOutbound(bufferPool);
			} catch (final IOException ignore) {
				DiffusionInterruptedException.ioException(ignore);
			}

			LOG.trace("SSL outbound connection closed normally {}", this);
			return true;
		} catch (final IOException ioe) {
			// The underlying outbound side is closed even when flushing or wrapping fails, then
			// the error is rethrown.
			super.doCloseOutbound(bufferPool);
			throw ioe;
		}
	}

	@Override
	@MultiplexerOnly
	protected void doCloseInbound() {
		try {
			sslEngine.closeInbound();
			LOG.trace("SSL inbound connection closed normally {}", this);
		} catch (final SSLException ssle) {
			// closeInbound throws when the peer's close message was not received. This is expected
			// on abrupt closes, so it is traced rather than raised.
			LOG.trace("SSL inbound connection closed exceptionally {}", this, ssle);
		}
		super.doCloseInbound();
		releaseInboundBuffer();
	}

	@Override
	@MultiplexerOnly
	protected void doCloseSelector(ByteBufferPool bufferPool) {
		super.doCloseSelector(bufferPool);
		releaseInboundBuffer();
	}

	@Override
	protected void doClose() {
		try {
			if (hasRemainingOutputData()) {
				// Data still queued at this point is dropped, so a warning is logged.
				LOG.warn("IO_NIO_SSL_CLOSE_ERROR", this);
			}

			final SSLEngine engine = sslEngine;
			engine.closeOutbound();
			engine.closeInbound();
		} catch (final SSLException ex) {
			LOG.debug("Error shutting down SSL engine {}", this, ex);
		} finally {
			super.doClose();
			releaseInboundBuffer();
			releaseRemainingBuffer();
		}
	}

	private void releaseRemainingBuffer() {
		final ByteBuffer rb = remainingBuffer;
		if (rb != null) {
			bufferPool().release(rb);
			remainingBuffer = null;
		}
	}

	@Override
	@MultiplexerOnly
	public ByteBuffer bufferForWriting(ByteBufferPool bufferPool, int minimumCapacity) {
		return bufferPool.provideHeap(minimumCapacity);
	}

	@Override
	public ByteBuffer bufferForReading(int minimumCapacity) {
		// The buffer is at least the application buffer size, so one unwrap can return OK.
		return bufferPool().provideHeap(Math.max(minimumReadBufferSize, minimumCapacity));
	}

	@Override
	public int minimumReadBufferSize() {
		return minimumReadBufferSize;
	}

	/**
	 * A buffer is kept only while it still holds unconsumed encrypted bytes. Position above zero
	 * means a partial record is left after compact. An empty buffer goes back to the pool, so idle
	 * channels hold no buffer.
	 */
	private void returnInboundBuffer(ByteBuffer encrypted) {
		if (encrypted.position() > 0) {
			INBOUND_BUFFER.set(this, encrypted);
		} else {
			bufferPool().release(encrypted);
			INBOUND_BUFFER.lazySet(this, NO_INBOUND_BUFFER);
		}
	}

	/**
	 * Claims the kept encrypted buffer by swapping in RESERVED, so only one read at a time owns
	 * the engine's input bytes. A null field means the inbound side was released, so the read
	 * fails as closed. RESERVED means another read holds it, and this loop busy-waits.
	 * NO_INBOUND_BUFFER means nothing is kept, so a fresh pooled buffer of inboundPacketSize is
	 * handed out instead of the marker.
	 */
	private ByteBuffer reserveInboundBuffer() throws ClosedChannelException {
		while (true) {
			final ByteBuffer eib = encryptedInboundBuffer;
			if (eib == null) {
				throw new ClosedChannelException();
			}
			if (eib == RESERVED) {
				continue;
			}
			if (casInboundBuffer(eib, RESERVED)) {
				if (eib == NO_INBOUND_BUFFER) {
					return bufferPool().provideDirect(inboundPacketSize);
				}
				return eib;
			}
		}
	}

	/**
	 * Swaps the field to null so later reads throw ClosedChannelException. If a read holds
	 * RESERVED, nothing is released here; that read's finally block sees the channel closed and
	 * calls this again. Repeated calls are harmless: null to null succeeds and nothing is released
	 * twice.
	 */
	private void releaseInboundBuffer() {
		while (true) {
			final ByteBuffer eib = encryptedInboundBuffer;
			if (eib == RESERVED) {
				break;
			}
			if (casInboundBuffer(eib, null)) {
				if (eib != null && eib != NO_INBOUND_BUFFER) {
					bufferPool().release(eib);
				}
				break;
			}
		}
	}

	private boolean casInboundBuffer(ByteBuffer expectedBuffer, ByteBuffer newBuffer) {
		return INBOUND_BUFFER.compareAndSet(this, expectedBuffer, newBuffer);
	}

}
