package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.logs.I18nUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIO SocketChannel for using SSL encryption.
 * Wraps actual SocketChannel read and write operations with
 * unwrap and wrap of the SSLEngine.
 */
public final class NIOSSLChannel extends NIOBufferedChannel {

	private static final Logger LOG = LoggerFactory.getLogger(NIOSSLChannel.class);

	// Timeout of the blocking read select, 30 seconds.
	private static final int SSL_READ_TIMEOUT = 30000;

	/**
	 * Zero-length source for wrap: with nothing to consume, the engine emits only handshake or
	 * closure records.
	 */
	private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

	private SSLEngine theSSLEngine;

	/**
	 * Ciphertext read from the socket, kept in fill mode between calls: position marks the end of
	 * the bytes held. unwrap flips it and compacts it again.
	 */
	private ByteBuffer theInboundBuffer;

	/**
	 * Holds the output of a single wrap. wrap clears it first, so its contents must be written
	 * before the next wrap.
	 */
	private ByteBuffer theEncryptedOutboundBuffer;

	/**
	 * Plaintext a non-blocking wrap did not consume, flipped and ready to read. It is null when
	 * nothing is pending, and hasFinishedWriting stays false until it is.
	 */
	private ByteBuffer theRemainingBuffer;

	/**
	 * Log levels are sampled once per instance, so later level changes are not seen here.
	 */
	private boolean thisIsTraceLogging = LOG.isTraceEnabled();
	private boolean thisIsDebugLogging = LOG.isDebugEnabled();

	/**
	 * Constructor.
	 *
	 * @param aChannel + SocketChannel to wrap.
	 * @param anInputBufferSize + size of the receive buffer.
	 * @param aSSLContext + SSLContext to create SSLEngine.
	 * @param aClientMode + Whether the created SSLEngine is for Client or Server.
	 * @throws NIOException Error creating SSLEngine.
	 */
	public NIOSSLChannel(SocketChannel aChannel, int anInputBufferSize, SSLContext aSSLContext, boolean aClientMode) throws NIOException {
		super(aChannel, anInputBufferSize);

		try {
			// Non-blocking mode lets the read loops return 0 instead of blocking. It is also
			// required by the selector registration in readWithTemporarySelector.
			aChannel.configureBlocking(false);
		} catch (Exception ex) {
			throw new NIOException("Unable to configure blocking to false : " + ex.getLocalizedMessage());
		}

		if (aSSLContext != null) {
			theSSLEngine = aSSLContext.createSSLEngine();
		} else {
			try {
				theSSLEngine = SSLContext.getDefault().createSSLEngine();
			} catch (Exception ex) {
				throw new NIOException("Unable to use default SSL context to create an SSL engine", ex);
			}
		}

		theSSLEngine.setUseClientMode(aClientMode);

		// Set up a couple of buffers to wrap/unwrap into.
		SSLSession session = theSSLEngine.getSession();
		// Both buffers are sized to the session's packet buffer size, the largest single TLS
		// record, so one wrap or one incoming record fits.
		int packSize = session.getPacketBufferSize();
		theInboundBuffer = ByteBuffer.allocate(packSize);
		theEncryptedOutboundBuffer = ByteBuffer.allocate(packSize);
	}

	/**
	 * Alternate constructor leaves the created SSLEngine in 'server' mode.
	 *
	 * @param aChannel + SocketChannel to wrap.
	 * @param anInitialData + Initial data that has already been read from the socket.
	 * @param aSSLContext + The SSLContext to use.
	 * @throws NIOException Error creating SSLEngine.
	 */
	public NIOSSLChannel(SocketChannel aChannel, ByteBuffer anInitialData, SSLContext aSSLContext)  throws NIOException {
		// The buffer size is the capacity of the initial data, not its remaining bytes. The
		// SSLEngine is in server mode.
		this(aChannel, anInitialData.capacity(), aSSLContext, false);
		// The initial data is expected flipped. Its remaining bytes are ciphertext already read,
		// and they must fit in the packet-sized inbound buffer. doHandshake unwraps them before
		// reading the socket.
		theInboundBuffer.put(anInitialData);
	}

	/**
	 * Is the channel secure.
	 * @return true
	 */
	@Override
	public boolean isSecure() {
		return true;
	}

	/**
	 * Perform an SSL Handshake.
	 *
	 * @throws MessageChannelException Handshake Failed.
	 */
	public synchronized void handShake() throws MessageChannelException {
		try {
			theSSLEngine.beginHandshake();
		} catch (Exception ex) {
			//rethrown
			throw new MessageChannelException("Error beginning SSL Handshake", ex, MessageChannelClosedReason.PROTOCOL_ERROR);
		}

		doHandshake();

		// Read remaining data if any.
		if (theInboundBuffer.position() > 0) {
			try {
				read();
			} catch (Exception ex) {
				throw new MessageChannelException("Initial read error " + ex, MessageChannelClosedReason.PROTOCOL_ERROR);
			}
		}

		// flushOutput left position at 0, so this leaves the outbound buffer empty until the next
		// wrap.
		theEncryptedOutboundBuffer.limit(theEncryptedOutboundBuffer.position());
	}

	/**
	 * Process the handshake.
	 *
	 * @throws MessageChannelException Handshake processing failed.
	 */
	private void doHandshake() throws MessageChannelException {
		if (thisIsTraceLogging) {
			LOG.trace("'{}:' doHandshake starting", this);
		}

		HandshakeStatus handshakeStatus = theSSLEngine.getHandshakeStatus();
		// Initial ciphertext is unwrapped once without a socket read. After that, every
		// NEED_UNWRAP reads first.
		boolean useReadyBuffer = (theInboundBuffer.position() > 0) ? true : false;

		SocketChannel channel = getSocketChannel();

		while (handshakeStatus != HandshakeStatus.FINISHED) {

			if (thisIsTraceLogging) {
				LOG.trace("'{}:' doHandshake loop - status='{}'", this, handshakeStatus);
			}

			switch (handshakeStatus) {

			// Falls through to the wrap step after the switch.
			case NEED_WRAP:
				break;

			case NEED_UNWRAP:

				if (!useReadyBuffer) {
					// Need some data.
					ReadResult result;
					try {
						result = doRead();
						if (thisIsTraceLogging) {
							LOG.trace("'{}:' read result='{}'", this, result);
						}
					} catch (Throwable ex) {
						if (thisIsTraceLogging) {
							LOG.trace("SSLConnectionChannel.doHandshake doRead error in '{}:'", this, ex);
						}
						throw new MessageChannelException("Error in SSL Read during handshake [" + ex.getLocalizedMessage() + "]", ex, MessageChannelClosedReason.PROTOCOL_ERROR);
					}

					// A 30 second select timeout yields 0 bytes, so a silent peer ends the
					// handshake just as EOF does.
					if (result.getBytesRead() <= 0) {
						try {
							theSSLEngine.closeInbound();
						} catch (Exception ex) {
							// catch and ignore.
							if (thisIsDebugLogging) {
								LOG.debug("Close Inbound Error", ex);
							}
						}

						throw new MessageChannelException("Connection closed", MessageChannelClosedReason.READ_EOF);
					}
				} else {
					useReadyBuffer = false;
				}

				// Unwrap
				SSLEngineResult result=null;

				// One read can carry several handshake records, so unwrap until the status changes
				// or a record is incomplete.
				while (handshakeStatus == HandshakeStatus.NEED_UNWRAP) {

					try {
						result = unwrap(getInputBuffer());
					} catch(Exception ex) {
						throw new MessageChannelException("SSL Unwrap error: handshake status : " + handshakeStatus + " : " + ex.getLocalizedMessage(), ex, MessageChannelClosedReason.PROTOCOL_ERROR);
					}

					handshakeStatus = result.getHandshakeStatus();

					// A partial record leaves the status at NEED_UNWRAP, so the continue below
					// reads more and retries.
					if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
						// need more data;
						break;
					}

					switch(result.getStatus()) {

					case OK:
						switch (handshakeStatus) {
						case NOT_HANDSHAKING:
							throw new MessageChannelException("No SSL Handshake", MessageChannelClosedReason.PROTOCOL_ERROR);
						case NEED_TASK:
							handshakeStatus = executeDelegatedTask();
							break;
						case FINISHED:
							if (thisIsTraceLogging) {
								LOG.trace("'{}:' doHandshake finished 1 '{}'", this, theInboundBuffer);
							}
							// All done.
							return;
						case NEED_UNWRAP: //should loop until buf underflow
						case NEED_WRAP: // outside of loop
						default:
							break;
						}

						break;

					case BUFFER_OVERFLOW:
						throw new MessageChannelException("SSL Buffer Overflow", MessageChannelClosedReason.PROTOCOL_ERROR);

					case BUFFER_UNDERFLOW: //already handled
					case CLOSED:
					default:
						throw new MessageChannelException("SSL Handshake exception: Status: " + result.getStatus() + " Handshake status: " + handshakeStatus, MessageChannelClosedReason.PROTOCOL_ERROR);
					}
				}

				// NEED_UNWRAP or a status set by a delegated task restarts the outer loop. Only
				// NEED_WRAP goes on to wrap.
				if (handshakeStatus != HandshakeStatus.NEED_WRAP) {
						continue;
				}
				// wrap next
				break;

			// FINISHED cannot reach here because of the loop condition. NOT_HANDSHAKING means the
			// engine is outside a handshake.
			case FINISHED:
			case NOT_HANDSHAKING:
			default:
				throw new MessageChannelException("Invalid Handshaking State: Handshake status: " + handshakeStatus, MessageChannelClosedReason.PROTOCOL_ERROR);
			}

			SSLEngineResult result=null;
			try {
				result = wrap(EMPTY_BYTE_BUFFER);
			} catch(Throwable ex) {
				throw new MessageChannelException("SSL wrap error " + ex.getLocalizedMessage(), ex, MessageChannelClosedReason.PROTOCOL_ERROR);
			}

			handshakeStatus = result.getHandshakeStatus();

			switch(result.getStatus()) {

			case OK:
				if (handshakeStatus == HandshakeStatus.NEED_TASK) {
					handshakeStatus = executeDelegatedTask();
				}

				// Each handshake record is written in full before the next wrap clears the buffer.
				flushOutput(channel);
				break;

			case BUFFER_UNDERFLOW:
			case CLOSED:
			default:
				throw new MessageChannelException("Handshaking error: Status: " + result.getStatus() + " Handshake status: " + handshakeStatus, MessageChannelClosedReason.PROTOCOL_ERROR);
			}

		}

		if (thisIsTraceLogging) {
			LOG.trace("'{}:' doHandshake finished 2 '{}'", this, theInboundBuffer);
		}
	}

	/**
	 * Write data to the remote end.
	 * Wraps data before sending down the wire.
	 *
	 * @param bb ByteBuffer to write.
	 * @return number of bytes written, possibly 0.
	 * @throws MessageChannelException
	 */
	@Override
	public synchronized int write(ByteBuffer bb) throws MessageChannelException {

		if (!hasFinishedWriting()) {
			// Flush if we have any remain bytes to send
			flush();
		}

		// Despite the name, this holds the count of plaintext bytes left, not a position.
		int currentPos = bb.remaining();
		int bytesWritten = 0;

		// Each wrap emits at most one record, which is written before the next wrap. For example,
		// 40,000 bytes at up to 16,384 plaintext bytes per TLS record takes three passes.
		while (currentPos > 0) {

			SSLEngineResult result = wrap(bb);

			// The total counts ciphertext bytes written, which differs from the plaintext length.
			bytesWritten += super.write(theEncryptedOutboundBuffer);

			int bytesConsumed = result.bytesConsumed();

			if (bytesConsumed < currentPos) {
				// The engine might not have consumed everything,
				// so carry on from the buffer's current position.
				currentPos = bb.remaining();
			} else {
				currentPos = 0;
			}
		}

		return (bytesWritten);
	}

	@Override
	public synchronized int nonBlockingWrite(ByteBuffer bb) throws MessageChannelException {

		if (!hasFinishedWriting()) {
			// Flush if we have any remain bytes to send
			flush();
		}

		int bytesWritten = nonBlockingWriteToSuper(bb);
		return bytesWritten;
	}

	/**
	 * Wraps the ByteBuffer to send.
	 *
	 * @param bb ByteBuffer
	 * @return How many bytes were written.
	 * @throws MessageChannelException
	 */
	protected int nonBlockingWriteToSuper(ByteBuffer bb) throws MessageChannelException {

		int remaining = bb.remaining();
		SSLEngineResult result = wrap(bb);
		int bytesWritten = super.nonBlockingWrite(theEncryptedOutboundBuffer);
		int bytesConsumed = result.bytesConsumed();

		// Unconsumed plaintext is copied out, so the caller's buffer ends drained and this channel
		// owns the rest. The return value counts ciphertext only.
		if (bytesConsumed < remaining) {
			try {
				theRemainingBuffer = ByteBuffer.allocate(bb.remaining());
				theRemainingBuffer.put(bb);
				theRemainingBuffer.flip();
			} catch (Throwable ex) {
				throw new MessageChannelException("Unable to assign buffer to wrap SSL remaining bytes", ex, MessageChannelClosedReason.READ_ERROR);
			}
		} else {
			theRemainingBuffer = null;
		}

		return (bytesWritten);
	}

	@Override
	public synchronized void nonBlockingFlush() throws MessageChannelException {
		super.nonBlockingFlush();

		// Leftover plaintext is wrapped only after earlier ciphertext is fully sent, keeping
		// records in order.
		if (super.hasFinishedWriting()) {

			if (theRemainingBuffer == null) {
				return;
			}

			int remaining = theRemainingBuffer.remaining();
			// This replaces theRemainingBuffer with any new leftover, or with null.
			int bytesWritten = nonBlockingWriteToSuper(theRemainingBuffer);

			if (thisIsTraceLogging) {
				if (bytesWritten == 0) {
					LOG.trace("Retry resulted no bytes being written");
				} else {
					if (bytesWritten < remaining) {
						LOG.trace("Retry resulted in '{}' bytes being written '{}' remain", bytesWritten, remaining);
					} else {
						LOG.trace("Retry resulted in '{}' bytes being written '{}' remain, done.", bytesWritten, remaining);
					}
				}
			}
		}
	}

	/**
	 * Sends whatever is buffered to the remote end.
	 *
	 * @throws MessageChannelException
	 *
	 * @see com.dortaria.diffusion.io.nio.NIOBufferedChannel#flush()
	 */
	@Override
	public synchronized void flush() throws MessageChannelException {
		// Pending ciphertext is sent first. Then one more record of leftover plaintext is wrapped,
		// and the recursion repeats until nothing is pending.
		super.flush();

		if (theRemainingBuffer == null) {
			return;
		}

		int remaining = theRemainingBuffer.remaining();
		SSLEngineResult result = wrap(theRemainingBuffer);

		// A partial wrap has advanced the buffer's position, so the next pass continues where it
		// stopped.
		if (result.bytesConsumed() == remaining) {
			theRemainingBuffer = null;
		}

		super.write(theEncryptedOutboundBuffer);

		if (!hasFinishedWriting()) {
			flush();
		}
	}

	/**
	 * Have I finished flushing?
	 *
	 * @see com.dortaria.diffusion.io.nio.NIOBufferedChannel#hasFinishedWriting()
	 */
	@Override
	public boolean hasFinishedWriting() {
		return (super.hasFinishedWriting() && theRemainingBuffer==null) ? true : false;
	}

	/**
	 * Read data from remote end.
	 * This calls doRead to read data off the wire and into the input buffer.
	 *
	 * @throws MessageChannelException
	 */
	@Override
	public synchronized ReadResult read() throws MessageChannelException {

		// Returned as closed when there is no input buffer.
		ReadResult readResult = new ReadResult(-1, true);

		ByteBuffer inputBB = getInputBuffer();

		if (inputBB == null) {
			return(readResult);
		}

		boolean first = true;
		ReadResult result;
		int initialInputBBPos = inputBB.position();

		// Keep reading and unwrapping until something lands in the input buffer.
		while (inputBB.position() == initialInputBBPos) {

			// Use data already held in the inbound buffer first.
			if (first && theInboundBuffer.position() > 0) {
				// The count only routes buffered ciphertext into unwrapAll without a socket read,
				// and only on the first pass.
				result = new ReadResult(theInboundBuffer.position(), false);
				first = false;
				} else {
				result = doRead();
			}

			if (result.getBytesRead() > 0) {
				// Something to unwrap
				try {
					inputBB = unwrapAll(inputBB);
				} catch (IOException e) {
					if (LOG.isWarnEnabled()) {
						LOG.warn(I18nUtils.getText("IO_NIO_SSL_UNWRAPALL_ERROR"), e.getMessage());
						if (thisIsDebugLogging) {
							LOG.debug("Exception stacktrace follows ..", e);
						}
					}
					// An unwrap failure is reported as a closed channel.
					return new ReadResult(-1, true);
				}
			} else if (result.isChannelClosed()) {

				// closed socket.
				result.setBytesRead(-1);
				return (result);

			} else {
				break;
			}

		}

		// Reports plaintext bytes added to the input buffer, not ciphertext read.
		readResult.setBytesRead(inputBB.position() - initialInputBBPos);
		readResult.setChannelClosed(false);
		return (readResult);
	}

	/**
	 * Read data from the socket.
	 * Select only if there is nothing ready.
	 *
	 * @return ReadResult
	 * @throws MessageChannelException
	 */
	private synchronized ReadResult doRead() throws MessageChannelException {

		SocketChannel channel = getSocketChannel();

		if (channel == null) {
				return(new ReadResult(-1, true));
		}

		// Appends after any ciphertext still held from a partial record.
		ReadResult result = readWithTemporarySelector(channel, theInboundBuffer);

		if (result.isChannelClosed()) {
			try {
				// The engine may throw when inbound closes without a close_notify. The socket is
				// closed either way.
				theSSLEngine.closeInbound();
			} catch (IOException ignore) {
				// ignore, the channel's closed anyway
				if (thisIsDebugLogging) {
					LOG.debug("NIOSSLChannel: doRead: Ignoring IOException on close: '{}'", ignore.getLocalizedMessage());
				}
			}
		}

		return (result);
	}

	/**
	 * Unwrap all of the ciphertext from the input ByteBuffer.
	 * There may be multiple SSL packets inside there.
	 *
	 * @param ppBB ByteBuffer to unwrap data into.
	 * @return the ByteBuffer unwrapped into.
	 * @throws IOException
	 */
	private ByteBuffer unwrapAll(ByteBuffer ppBB) throws IOException {

		ByteBuffer byteBuffer = ppBB;
		SSLEngineResult result = null;

		// Unwraps record after record until the inbound buffer is empty or the engine underflows,
		// overflows or closes. After an overflow, the ciphertext stays held for a later read.
		do {
			try {
				result = unwrap(byteBuffer);
			} catch (Throwable ex) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(I18nUtils.getText("IO_NIO_SSL_UNWRAPALL_ERROR"), ex.getMessage());
					if (thisIsDebugLogging) {
						LOG.debug("Exception stacktrace follows ..", ex);
					}
				}
				// If the engine throws, unwrap leaves the inbound buffer flipped. compact puts it
				// back in fill mode.
				theInboundBuffer.compact();
				throw new IOException("SSL unwrap error", ex);
			}

			if (result != null) {
				switch(result.getStatus()) {

				case OK:
					if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
						executeDelegatedTask();
					}
					break;

				case BUFFER_OVERFLOW:
					if (thisIsDebugLogging) {
						LOG.debug("SSL Buffer Full @ pos='{}', capacity='{}' - try increasing input buffer size", byteBuffer.position(), byteBuffer.capacity());
					}

					// An overflow into an empty destination means one record can never fit.
					if (byteBuffer.position() == 0) {
						throw new IOException("Buffer overflow : input buffer of size " + byteBuffer.capacity() + " is too small");
					}
					break;

				case BUFFER_UNDERFLOW:
				case CLOSED:
					break;

				default:
					throw new IOException("Unwrap error: " + result.getStatus());
				}
			}

		} while (theInboundBuffer.position() > 0  &&  (result != null  &&  result.getStatus() != Status.BUFFER_OVERFLOW  &&  result.getStatus() != Status.BUFFER_UNDERFLOW && result.getStatus() != Status.CLOSED));

		return(byteBuffer);
	}

	/**
	 * Take some SSL encrypted data and convert into bytes.
	 *
	 * @param outBB ByteBuffer into which we convert the SSL data.
	 * @return the result of the unwrap.
	 * @throws MessageChannelException Unwrap failure.
	 */
	private synchronized SSLEngineResult unwrap(ByteBuffer outBB) throws MessageChannelException {

		if (thisIsTraceLogging) {
			LOG.trace("'{}:' start unwrap - src: '{}',  dst: '{}'", this, theInboundBuffer, outBB);
		}

		// Example: 100 bytes held and 60 consumed; after compact the position is 40, with the
		// unread bytes moved to the front.
		theInboundBuffer.flip(); // convert from [pos-->lim] to [0-->pos]

		SSLEngineResult result;

		try {
			result = theSSLEngine.unwrap(theInboundBuffer, outBB);
			theInboundBuffer.compact(); // convert from [0-->lim] to [pos-->lim]
		} catch(Throwable ex) {
			throw new MessageChannelException("SSL Unwrap error [" + ex.getLocalizedMessage() + "]", ex, MessageChannelClosedReason.READ_ERROR);
		}

		if (thisIsTraceLogging) {
			int dstBytes = result.bytesProduced();
			LOG.trace("'{}:' after unwrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}' handshakeStatus: '{}'",
					this, theInboundBuffer, outBB, result.bytesConsumed(), result.bytesProduced(), result.getStatus(), result.getHandshakeStatus());
			if (dstBytes > 0) {
				// Rewinds to re-read the produced bytes for the log. The get restores the
				// position.
				outBB.position(outBB.position() - dstBytes);
				byte [] b = new byte[dstBytes];
				outBB.get(b);
				LOG.trace("{}: '{}'", this, new String(b, StandardCharsets.UTF_8));
			}
		}

		return (result);
	}

	/**
	 * Encrypt the data in the ByteBuffer ready for sending to the remote end.
	 *
	 * @param aB ByteBuffer to encrypt.
	 * @return the result of the wrap.
	 * @throws MessageChannelException
	 */
	private synchronized SSLEngineResult wrap(ByteBuffer aB) throws MessageChannelException {

		theEncryptedOutboundBuffer.clear();
		SSLEngineResult result;

		try {
			result = theSSLEngine.wrap(aB, theEncryptedOutboundBuffer);

			if (result.getStatus() == Status.CLOSED) {
				throw new MessageChannelException("SSL Wrap result [" + result + "]", MessageChannelClosedReason.WRITE_ERROR);
			}

			// Flipped so the produced ciphertext can be written from position 0.
			theEncryptedOutboundBuffer.flip(); // convert to [0-->lim]
			return (result);

		} catch(Exception ex) {
			throw new MessageChannelException("SSL Wrap Error [" + ex.getLocalizedMessage() + "]", ex, MessageChannelClosedReason.WRITE_ERROR);
		}
	}

	/**
	 * Execute an SSL Task.
	 * There can be 0 or more.
	 *
	 * @return Any update to the handshaking status.
	 */
	private HandshakeStatus executeDelegatedTask() {
		Runnable runnable;
		// Delegated tasks run on the calling thread, inside the caller's lock.
		while ((runnable = theSSLEngine.getDelegatedTask()) != null) {
			runnable.run();
		}

		return(theSSLEngine.getHandshakeStatus());
	}

	/**
	 * Send the data to the remote end.
	 *
	 * @param aChannel SocketChannel
	 * @throws MessageChannelException
	 */
	private void flushOutput(SocketChannel aChannel) throws MessageChannelException {
		if (aChannel != null) {
			InternalOutputWriter.writeBuffer(theEncryptedOutboundBuffer, aChannel);
			theEncryptedOutboundBuffer.clear();
		}
	}

	/**
	 * Read bytes from the channel.
	 * This checks to see if nothing is immediately ready, then create a Selector and block.
	 *
	 * @param channel SelectableChannel
	 * @param aByteBuffer ByteBuffer
	 * @return ReadResult
	 * @throws MessageChannelException
	 */
	private ReadResult readWithTemporarySelector(SelectableChannel channel, ByteBuffer aByteBuffer) throws MessageChannelException  {

		int bytesRead = 0;
		int count = 1;
		int code;
		int preReadInputBBPos = aByteBuffer.position();
		Selector readSelector = null;
		SelectionKey tmpKey=null;
		ReadResult result = new ReadResult();

		try {
			ReadableByteChannel bchannel = (ReadableByteChannel) channel;
			// Drains what the socket already holds. It stops on 0, on -1, or when the buffer has
			// no room.
			while (count > 0) {

				count = bchannel.read(aByteBuffer);
				if (count > -1) {
					bytesRead += count;
				} else if (count == -1 && bytesRead == 0) {
					bytesRead = -1;
				}
			}

			// Block only when nothing was read and EOF was not seen.
			if ((bytesRead < 0) || (aByteBuffer.position() != preReadInputBBPos)) {
				// Don't perform a blocking select since bytes have already been read.
			} else {
				// get selector
				readSelector = SelectorPool.getSelector();

				if (readSelector == null) {
					return(result);
				}
				count = 1;

				tmpKey = channel.register(readSelector, SelectionKey.OP_READ);
				tmpKey.interestOps(tmpKey.interestOps() | SelectionKey.OP_READ);

				// Waits at most 30000 ms. A result of 0 is a timeout, and the default result is
				// returned.
				code = readSelector.select(SSL_READ_TIMEOUT);
				tmpKey.interestOps(tmpKey.interestOps() & ~SelectionKey.OP_READ);

				if (code == 0) {
					return(result);
				}

				while (count > 0) {
					count = bchannel.read(aByteBuffer);
					if (count > -1) {
						bytesRead += count;
					} else if (count == -1 && bytesRead == 0) {
						bytesRead = -1;
					}
				}
			}

			if (bytesRead == 0 && aByteBuffer.position() != preReadInputBBPos) {
				// Internal buffer had data decrypted into it.
				bytesRead += aByteBuffer.position() - preReadInputBBPos;
			}
		} catch(Throwable ex) {
			throw new MessageChannelException("SSL Read Exception", ex, MessageChannelClosedReason.READ_ERROR);
		} finally {
			if (tmpKey!=null) {
				// A cancelled key stays registered until the selector's next selection. selectNow
				// deregisters this channel before the selector goes back to the pool.
				tmpKey.cancel();
			}

			if (readSelector!=null) {
				try {
					readSelector.selectNow();
				} catch (Exception ignore) {
					// catch and ignore.
				}
				SelectorPool.returnSelector(readSelector);
			}

		}

		if (bytesRead == -1) {
			result.setChannelClosed(true);
		}

		result.setBytesRead(bytesRead);
		return (result);
	}

	@Override
	public synchronized void close() {
		SSLEngine sslEngine = theSSLEngine;
		if (sslEngine != null) {
			try {
				sslEngine.closeOutbound();
				theEncryptedOutboundBuffer.clear();
				sslEngine.wrap(EMPTY_BYTE_BUFFER, theEncryptedOutboundBuffer);
				theEncryptedOutboundBuffer.flip();
				super.write(theEncryptedOutboundBuffer);
			} catch (Exception ignore) {
				// ignore, we're closing down anyway
				if (thisIsDebugLogging) {
					LOG.debug("NIOSSLChannel: close: Ignoring Exception on close write:'{}'", ignore.getMessage());
				}
			}

			try {
				sslEngine.closeInbound();
			} catch (Exception ignore) {
				// ignore, we're closing down anyway
				if (thisIsDebugLogging) {
					LOG.debug("NIOSSLChannel: close: Ignoring Exception on close:'{}'", ignore.getMessage());
				}
			}
		}

		super.close();
	}

	
}
