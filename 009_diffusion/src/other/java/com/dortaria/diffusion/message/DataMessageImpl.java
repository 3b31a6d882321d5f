/*
 * Implements a message whose content lives in pooled byte buffers, laid out as a static header,
 * then optional string headers, then a body in which byte 1 ends a record and byte 2 separates
 * fields. Each instance holds up to two pool buffers: a decoded one that all reads and writes use,
 * and an encoded one that is received or produced by encode(). The flags thisIsReadable and
 * thisIsWritable record whether the decoded buffer can be used as it stands, and each public
 * reader or writer first calls prepareForReading or prepareForWriting, both of which go through
 * decode. Writes grow the buffer limit and append at it, while reads move the position forward
 * from the end of the headers. getBufferForWriting picks the buffer to send for a connection,
 * updates the length field and locks the message, after which prepareForWriting throws.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.message.encoding.MessageEncoding;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

public abstract class DataMessageImpl extends MessageImpl implements DataMessage {
	/**
	 * Read once when the class loads, and used as the starting charset of every instance.
	 */
	private static final String DEFAULT_CHARSET = SystemProperties.getDefaultCharset();

	/**
	 * Charset name used to turn body strings into bytes and back; headers are always written as
	 * UTF-8, whatever this is set to.
	 */
	private String theCharset = DEFAULT_CHARSET;
	/**
	 * theBuffer holds the decoded form and theEncodedBuffer the encoded form, and either may be
	 * null; in the decoded buffer the limit marks the end of the written data.
	 */
	private PoolBuffer theBuffer, theEncodedBuffer;
	private boolean thisIsWritable = false;
	private boolean thisIsReadable = false;
	/**
	 * Lets a record that is not the first get its leading record delimiter even when earlier
	 * records wrote no bytes, for example after putRecord() with no fields on an empty body.
	 */
	private boolean thisHasRecords = false;
	/**
	 * These two flags are set by checkIfFinalElement when a read ends just after a trailing
	 * delimiter, so that one more empty field or record is returned before end of data is
	 * reported.
	 */
	private boolean thisIsProcessingFinalEmptyField = false;
	private boolean thisIsProcessingFinalEmptyRecord = false;

	/**
	 * A new message starts with only the static header: its limit equals the header length, so the
	 * body is empty and the first write appends right after it.
	 */
	protected DataMessageImpl(byte type, ByteBufferPool bufferPool) throws MessageException {
		super(type);
		ByteBufferPool pool = bufferPool;
		if (pool == null)
			pool = ByteBuffers.getDefaultPool();
		try {
			theBuffer = pool.getBuffer();
			ByteBuffer buffer = theBuffer.getByteBuffer();
			int messageLength = MessageUtils.getStaticHeaderLength();
			try {
				buffer.limit(messageLength);
				MessageUtils.setMessageLength(buffer, messageLength);
			} catch (Throwable ex) {
				// The limit call throws if the pooled buffer's capacity is below the static header
				// length; the outer catch then wraps this failure again.
				throw new MessageException(theBuffer + " is too small", ex);
			}

			MessageUtils.setMessageType(buffer, type);
			MessageUtils.setMessageEncoding(buffer, pool.getDefaultEncoding().byteValue());
			buffer.position(messageLength);
			thisIsReadable = true;
			thisIsWritable = true;
		} catch (Throwable ex) {
			throw new MessageException("Unable to create message", ex);
		}
	}

	/**
	 * Rebuilds a received message in a fresh pool buffer, with this message's own header block
	 * followed by the input's body bytes.
	 */
	protected DataMessageImpl(byte type, ByteBuffer inputBuffer, ByteBufferPool bufferPool,
			MessageHeaderTransformer headerTransformer) throws MessageException {
		super(type, inputBuffer, headerTransformer);
		ByteBufferPool pool = bufferPool;
		if (pool == null)
			pool = ByteBuffers.getDefaultPool();
		try {
			//Adjust message length to exclude headers
			int headerLength = getHeaderLength();
			int inputMessageLength = MessageUtils.getMessageLength(inputBuffer);
			int pos;
			// Finds the first byte 1 after the static header, which ends the input's header block,
			// and leaves pos just past it; if there is none, pos stops at the input's limit.
			for (pos = MessageUtils.getStaticHeaderLength(); pos < inputBuffer.limit(); pos++)
				if (inputBuffer.get(pos) == 1) {
					pos++;
					break;
				}
			// Body length plus this message's header length. For example, with an input length of
			// 40, a header terminator at index 14 (so pos is 15) and a header length of 18 here,
			// the result is 40 - 15 + 18 = 43.
			int messageLength = inputMessageLength - pos + headerLength;
			theBuffer = pool.getBuffer();
			ByteBuffer buffer = theBuffer.getByteBuffer();
			buffer.limit(messageLength);
			MessageUtils.setMessageLength(buffer, messageLength);

			//Write msg type
			MessageUtils.setMessageType(buffer, type);

			//Determine encoding
			byte encoding = MessageUtils.getMessageEncoding(inputBuffer);
			MessageUtils.setMessageEncoding(buffer, encoding);

			//Write headers
			buffer.position(MessageUtils.getStaticHeaderLength());
			// The headers held by the superclass after headerTransformer has run are written out
			// again, so the new header block may differ in length from the input's.
			List<String> headers = getAllHeaders();
			copyHeadersToBuffer(buffer, headers.toArray(new String[0]));

			//Write fields
			for (; pos < inputMessageLength; pos++)
				buffer.put(inputBuffer.get(pos));

			//Reset reading position to beginning of data body
			buffer.position(headerLength);

			// An encoded body is kept only as theEncodedBuffer, and both flags are cleared so that
			// the first read or write decodes it.
			if (ByteEncoding.isEncoded(encoding)) {
				theEncodedBuffer = theBuffer;
				theBuffer = null;
				thisIsReadable = false;
				thisIsWritable = false;
			} else {
				thisIsReadable = true;
				thisIsWritable = true;
			}
		} catch (Throwable ex) {
			throw new MessageException("Unable to parse message", ex);
		}
	}

	/**
	 * Keeps the type byte in both buffers in step with the type held by the superclass.
	 */
	@Override
	protected final void setMessageType(byte type) {
		super.setMessageType(type);
		if (theBuffer != null)
			MessageUtils.setMessageType(theBuffer.getByteBuffer(), type);
		if (theEncodedBuffer != null)
			MessageUtils.setMessageType(theEncodedBuffer.getByteBuffer(), type);
	}

	/**
	 * Copies the other message's decoded and encoded bodies, each placed after this message's own
	 * headers. Where this message lacks the matching buffer, one is made and given this message's
	 * header first. A null decoded buffer on the other side drops this one's as well. The message
	 * stays writable only when the other message has no encoded form.
	 */
	protected final void setBodyFromMessage(DataMessageImpl message) throws MessageException {
		int headerLength = getHeaderLength();
		int inputHeaderLength = message.getHeaderLength();

		PoolBuffer theirBuffer = message.theBuffer;
		PoolBuffer theirEncodedBuffer = message.theEncodedBuffer;

		PoolBuffer myBuffer = theBuffer;
		ByteBuffer myByteBuffer = null;

		try {
			if (theirBuffer == null) {
				thisIsReadable = false;
				thisIsWritable = false;
				theBuffer = null;
			} else {
				if (theBuffer == null) {
					myBuffer = theBuffer = getBufferPool().getBuffer();
					myByteBuffer = theBuffer.getByteBuffer();
					MessageUtils.copyMessageHeader(theEncodedBuffer.getByteBuffer(), myByteBuffer, headerLength);
				} else
					myByteBuffer = theBuffer.getByteBuffer();

				MessageUtils.copyMessageBody(theirBuffer.getByteBuffer(), inputHeaderLength, myByteBuffer,
						headerLength);

				myByteBuffer.position(headerLength);
				thisIsReadable = true;
			}

			if (theirEncodedBuffer == null) {
				theEncodedBuffer = null;
				thisIsReadable = true;
				thisIsWritable = true;
			} else {
				ByteBuffer myEncodedByteBuffer;
				if (theEncodedBuffer == null) {
					// The new encoded buffer is made from the decoded pool buffer, and its header
					// is copied from the decoded buffer filled just above.
					theEncodedBuffer = myBuffer.createBuffer();
					myByteBuffer = myBuffer.getByteBuffer();
					myEncodedByteBuffer = theEncodedBuffer.getByteBuffer();
					MessageUtils.copyMessageHeader(myByteBuffer, myEncodedByteBuffer, headerLength);
				} else
					myEncodedByteBuffer = theEncodedBuffer.getByteBuffer();

				MessageUtils.copyMessageBody(theirEncodedBuffer.getByteBuffer(), inputHeaderLength,
						myEncodedByteBuffer, headerLength);

				myEncodedByteBuffer.position(headerLength);
				thisIsWritable = false;
			}
		} catch (Throwable ex) {
			throw new MessageException("Failed to set message body from another message", ex);
		}
	}

	/**
	 * Falls back to the encoded buffer's pool when there is no decoded buffer.
	 */
	public final ByteBufferPool getBufferPool() {
		if (theBuffer != null)
			return theBuffer.getPool();
		return theEncodedBuffer.getPool();
	}

	// DataMessage
	@Override
	public final boolean isDataMessage() {
		return true;
	}

	@Override
	public final String getCharset() {
		return theCharset;
	}

	/**
	 * Charset.forName throws for a null, illegal or unsupported name, so only a name it accepts is
	 * stored.
	 */
	@Override
	public final void setCharset(String charset) throws MessageException {
		try {
			Charset.forName(charset);
		} catch (Throwable ex) {
			throw new MessageException("Invalid character set", ex);
		}
		theCharset = charset;
	}

	/**
	 * When only the encoded form exists, its encoding byte is mapped to the decoded counterpart,
	 * so the result matches what the message reports after decoding.
	 */
	@Override
	public final Encoding getEncoding() {
		byte byteValue;
		if (theBuffer == null)
			byteValue = ByteEncoding.decodedEncoding(MessageUtils.getMessageEncoding(theEncodedBuffer
					.getByteBuffer()));
		else
			byteValue = MessageUtils.getMessageEncoding(theBuffer.getByteBuffer());
		return Encoding.parse(byteValue);
	}

	/**
	 * Null is ignored. When an encoded copy exists, prepareForWriting decodes and discards it, so
	 * the new byte written to the decoded buffer is what getBufferForWriting later acts on; that
	 * step throws if the message is locked.
	 */
	@Override
	public final void setEncoding(Encoding encoding) throws MessageException {
		if (encoding != null) {
			if (getEncoding() == encoding)
				return;
			if (theEncodedBuffer != null)
				prepareForWriting(); //Need to be able to change encoding to force decoding
			MessageUtils.setMessageEncoding(theBuffer.getByteBuffer(), encoding.byteValue());
		}
	}

	/**
	 * Failures here are printed and not thrown, so callers get no signal that the encoding did not
	 * change.
	 */
	@Override
	public final void setEncoding() {
		try {
			setEncoding(getBufferPool().getDefaultEncoding());
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	// Writing - Private
	private void prepareForWriting() throws MessageException {
		// The lock check comes first, so a sent message is never decoded for writing.
		// decode(false) drops the encoded copy because a write would leave it stale.
		if (isLocked())
			throw new MessageException("Message is locked");
		if (!thisIsWritable) {
			decode(false);
			thisIsWritable = true;
		}
	}

	// Writing - Data
	@Override
	public final void put(byte aByte) throws MessageException {
		if (!thisIsWritable)
			prepareForWriting();
		putByte(aByte);
	}

	/**
	 * Grows the limit by one and writes at the old limit, leaving the position after the new byte.
	 * Limit throws IllegalArgumentException past capacity, and that becomes MessageException
	 * before anything is written.
	 */
	private void putByte(byte aByte) throws MessageException {
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int pos = buffer.limit();
		try {
			buffer.limit(pos + 1);
		} catch (Throwable ex) {
			throw new MessageException(theBuffer + " Full", ex);
		}
		buffer.position(pos);
		buffer.put(aByte);
	}

	@Override
	public final void put(byte[] data) throws MessageException {
		if (data != null) {
			if (!thisIsWritable)
				prepareForWriting();
			putBytes(data);
		}
	}

	/**
	 * Same growth as putByte, sized to the array: with a limit of 30 and 5 bytes, the limit
	 * becomes 35 and bytes 30 to 34 are filled.
	 */
	private void putBytes(byte[] data) throws MessageException {
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int pos = buffer.limit();
		int dataLength = data.length;
		try {
			buffer.limit(pos + dataLength);
		} catch (Throwable ex) {
			throw new MessageException("Failed to put " + dataLength + " bytes into " + theBuffer, ex);
		}
		buffer.position(pos);
		buffer.put(data);
	}

	@Override
	public final void put(String... data) throws MessageException {
		if (data != null) {
			if (!thisIsWritable)
				prepareForWriting();
			for (String field : data)
				putString(field);
		}
	}

	/**
	 * Appends the other message's decoded body bytes as they are, delimiters included, from its
	 * header end to its limit. The cast means only DataMessageImpl instances can be passed here,
	 * and reading the other message may decode it.
	 */
	@Override
	public final void put(DataMessage message) throws MessageException {
		//TODO Preserve encoding if possible
		//TODO Encode/Decode where necessary
		if (message != null) {
			if (!thisIsWritable)
				prepareForWriting();
			ByteBuffer inputBuffer = ((DataMessageImpl) message).getBufferForReading();
			ByteBuffer buffer = theBuffer.getByteBuffer();
			int pos = buffer.limit();
			int dataLength = inputBuffer.remaining();
			try {
				buffer.limit(pos + dataLength);
			} catch (Throwable ex) {
				throw new MessageException("Failed to put " + dataLength + " bytes into " + theBuffer, ex);
			}
			buffer.position(pos);
			buffer.put(inputBuffer);
		}
	}

	/**
	 * Null strings write nothing; the bytes use this message's charset, not the header charset.
	 */
	private void putString(String string) throws MessageException {
		if (string != null)
			try {
				putBytes(string.getBytes(this.getCharset()));
			} catch (UnsupportedEncodingException ex) {
				throw new MessageException("Unable to encode characters as bytes", ex);
			}
	}

	// Writing - Records/Fields
	@Override
	public final void putRecord(String... fields) throws MessageException {
		if (!thisIsWritable)
			prepareForWriting();
		putFields(fields, true);
	}

	@Override
	public final void putRecord(byte[]... fields) throws MessageException {
		if (!thisIsWritable)
			prepareForWriting();
		putFields(fields, true);
	}

	/**
	 * A null entry is written as an empty record, so the record count on the read side is kept.
	 */
	@Override
	public final void putRecords(Record... records) throws MessageException {
		if (records != null) {
			if (!thisIsWritable)
				prepareForWriting();
			for (Record record : records) {
				if (record != null)
					putFields(record.getFields().toArray(new String[0]), true);
				else
					putFields(new String[] {}, true); //Represents empty record
			}
		}
	}

	@Override
	public final void putFields(String... fields) throws MessageException {
		if (!thisIsWritable)
			prepareForWriting();
		putFields(fields, false);
	}

	/**
	 * In record mode, a 1 is written first unless the body is empty and no record has been written
	 * yet. In field mode, a 2 is written unless the last byte is already a 1. For example, on an
	 * empty body putRecord("a","b") gives a 2 b, putFields("c") then adds 2 c, and putRecord("d")
	 * adds 1 d.
	 */
	private void putFields(String[] fields, boolean record) throws MessageException {
		//Special conditions: record=new record
		//Special cases: record=first record / empty message
		if (fields == null)
			return;
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int lim = buffer.limit();
		int pos = buffer.position();
		try {
			if (record) { //Start a new record
				if (thisHasRecords || lim > getHeaderLength()) // Add Record delimiter
					putByte((byte) 1);
			} else {
				//Check if the last field written ended with a record delimiter
				byte lastByte = buffer.get(lim - 1);
				//Note - this block is reached when a new field is started and also covers the corner case 
				//when the first field is empty
				if (lastByte != 1)
					putByte((byte) 2);
			}
			boolean delimiter = false;
			for (String field : fields) {
				if (delimiter)
					putByte((byte) 2);
				else
					delimiter = true;
				putString(field);
			}
			if (record)
				thisHasRecords = true;
		} catch (MessageException ex) {
			// Restoring the saved limit and position removes anything this call wrote, so a failed
			// put leaves the body unchanged.
			buffer.limit(lim).position(pos); //Reset in case of partial write
			throw ex;
		}
	}

	@Override
	public final void putFields(byte[]... fields) throws MessageException {
		if (!thisIsWritable)
			prepareForWriting();
		putFields(fields, false);
	}

	/**
	 * Byte-array twin of the string version, with the same delimiter rules and rollback; each
	 * field goes through the public put, so a null field writes nothing.
	 */
	private void putFields(byte[][] fields, boolean record) throws MessageException {
		//Special conditions: record=new record
		//Special cases: record=first record / empty message
		if (fields == null)
			return;
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int lim = buffer.limit();
		int pos = buffer.position();
		try {
			if (record) { //Start a new record
				if (thisHasRecords || lim > getHeaderLength()) // Add Record delimiter
					putByte((byte) 1);
			} else {
				//Check if the last field written ended with a record delimiter
				byte lastByte = buffer.get(lim - 1);
				//Note - this block is reached when a new field is started and also covers the corner case 
				//when the first field is empty
				if (lastByte != 1)
					putByte((byte) 2);
			}
			boolean delimiter = false;
			for (byte[] field : fields) {
				if (delimiter)
					putByte((byte) 2);
				else
					delimiter = true;
				put(field);
			}
			if (record)
				thisHasRecords = true;
		} catch (MessageException ex) {
			buffer.limit(lim).position(pos); //Reset in case of partial write
			throw ex;
		}
	}

	// Reading
	@Override
	public final void rewind() throws MessageException {
		// Moves the reading cursor back to the first body byte and clears any pending trailing
		// empty element.
		if (!thisIsReadable)
			prepareForReading();
		thisIsProcessingFinalEmptyRecord = false;
		thisIsProcessingFinalEmptyField = false;
		theBuffer.getByteBuffer().position(getHeaderLength());
	}

	/**
	 * The position is absolute within the decoded buffer, so headers are counted in it and the
	 * first body byte is at getHeaderLength().
	 */
	public final int bufferPosition() throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		return theBuffer.getByteBuffer().position();
	}

	public final void bufferPosition(int position) throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		theBuffer.getByteBuffer().position(position);
	}

	/**
	 * decode(true) keeps any encoded copy, so reading a message does not stop it from being sent
	 * in its encoded form.
	 */
	private void prepareForReading() throws MessageException {
		decode(true);
		thisIsReadable = true;
	}

	@Override
	public final byte[] asBytes() throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int currentPosition = buffer.position();
		byte[] bytes = new byte[buffer.limit() - getHeaderLength()];
		buffer.position(getHeaderLength());
		buffer.get(bytes);
		buffer.position(currentPosition);
		return bytes;
	}

	@Override
	public final String asString() throws MessageException {
		try {
			return new String(asBytes(), getCharset());
		} catch (MessageException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new MessageException("Unable to encode bytes as characters", ex);
		}
	}

	@Override
	public final byte nextByte() throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		return nextByte(theBuffer.getByteBuffer());
	}

	/**
	 * On failure the position is put back, so a failed read consumes nothing.
	 */
	final byte nextByte(ByteBuffer buffer) throws MessageException {
		int currentPosition = buffer.position();
		try {
			return buffer.get();
		} catch (Throwable ex) {
			buffer.position(currentPosition);
			throw new MessageException("Failed to read next byte from data buffer", ex);
		}
	}

	@Override
	public final void nextBytes(byte[] destination) throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		nextBytes(theBuffer.getByteBuffer(), destination);
	}

	/**
	 * A null destination is ignored. Exactly destination.length bytes are read, and if fewer
	 * remain the call fails with the position unchanged.
	 */
	final void nextBytes(ByteBuffer buffer, byte[] destination) throws MessageException {
		if (destination == null)
			return;
		int currentPosition = buffer.position();
		try {
			buffer.get(destination);
		} catch (Throwable ex) {
			buffer.position(currentPosition);
			throw new MessageException("Failed to read bytes from data buffer", ex);
		}
	}

	@Override
	public final String nextField() throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		return nextField(theBuffer.getByteBuffer());
	}

	@Override
	public final Record nextRecord() throws MessageException {
		return nextRecord(null);
	}

	@Override
	public final Record nextRecord(MRecord metadata) throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		return nextRecord(theBuffer.getByteBuffer(), metadata);
	}

	/**
	 * Each call takes bytes up to the next 1 and splits them into fields, keeping trailing empty
	 * ones. For body a 2 1 b 2, the calls return [a,""], then [b,""], then null, since the
	 * trailing 2 sets the pending-field flag and that case yields null here. For body a 1, the
	 * calls return [a], then an empty record, then null.
	 */
	final Record nextRecord(ByteBuffer buffer, MRecord metadata) throws MessageException {
		if (thisIsProcessingFinalEmptyRecord) {
			thisIsProcessingFinalEmptyRecord = false;
			thisIsProcessingFinalEmptyField = false;
			return new Record(metadata);
		}
		if (thisIsProcessingFinalEmptyField) {
			thisIsProcessingFinalEmptyField = false;
			return null;
		}
		int lim = buffer.limit();
		int pos = buffer.position();
		if (pos == lim)
			return null; // Empty message
		int endPos;
		boolean delimiterFound = false;
		// Find record indices
		for (endPos = pos; endPos < lim; endPos++) {
			byte b = buffer.get(endPos);
			if (b == 1) {
				delimiterFound = true;
				break;
			}
		}
		if (!delimiterFound)
			endPos = lim;

		int recordLength = endPos - pos;
		Record record;
		if (recordLength > 0) {
			byte[] bytes = new byte[recordLength];
			try {
				buffer.get(bytes);
				String recordData = new String(bytes, this.getCharset());
				// A limit of -1 makes String.split keep trailing empty strings, so a record ending
				// in a field delimiter still reports its last, empty field.
				record = new Record(metadata, recordData.split(Message.FIELD_DELIMITER_STRING, -1));
			} catch (Throwable ex) {
				buffer.position(pos);
				throw new MessageException("Error reading from data buffer", ex);
			}
		} else
			record = new Record(metadata); //Returns an empty record representing an empty field

		if (delimiterFound)
			buffer.position(endPos + 1); //Set to position after end of record delimiter
		checkIfFinalElement(buffer);
		return record;
	}

	/**
	 * Stops at either delimiter, so successive calls walk through fields across record boundaries.
	 * For body x 2 2, the calls return x, then "", then "" (from the pending flag), then null.
	 */
	final String nextField(ByteBuffer buffer) throws MessageException {
		if (thisIsProcessingFinalEmptyField || thisIsProcessingFinalEmptyRecord) {
			thisIsProcessingFinalEmptyField = false;
			thisIsProcessingFinalEmptyRecord = false;
			return "";
		}
		int lim = buffer.limit();
		int pos = buffer.position();
		if (pos == lim)
			return null; // Was empty message
		int endPos;
		boolean delimiterFound = false;
		// Find field indices
		for (endPos = pos; endPos < lim; endPos++) {
			byte b = buffer.get(endPos);
			if (b == 2 || b == 1) {
				delimiterFound = true;
				break;
			}
		}
		if (!delimiterFound)
			endPos = lim;

		String value = "";
		int fieldLength = endPos - pos;
		if (fieldLength > 0) {
			byte[] bytes = new byte[fieldLength];
			try {
				buffer.get(bytes);
				value = new String(bytes, this.getCharset());
			} catch (Throwable ex) {
				buffer.position(pos);
				throw new MessageException("Error reading from data buffer", ex);
			}
		}

		if (delimiterFound)
			buffer.position(endPos + 1); //Set to position after end of field delimiter
		else
			buffer.position(endPos); //Empty or final field
		checkIfFinalElement(buffer);
		return value;
	}

	/**
	 * Only a read that ends exactly at the limit of a non-empty body counts, and the last byte
	 * then decides whether an empty field or an empty record is still pending.
	 */
	private void checkIfFinalElement(ByteBuffer buffer) {
		int pos = buffer.position();
		int lim = buffer.limit();
		if (pos == lim && pos != getHeaderLength()) {
			byte b = buffer.get(pos - 1);
			if (b == 2)
				thisIsProcessingFinalEmptyField = true;
			else if (b == 1)
				thisIsProcessingFinalEmptyRecord = true;
		}
	}

	@Override
	public final boolean hasRemaining() throws MessageException {
		return remaining() > 0;
	}

	/**
	 * Counts only the unread bytes, so it returns 0 even while checkIfFinalElement has a trailing
	 * empty element pending.
	 */
	@Override
	public final int remaining() throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		ByteBuffer buffer = theBuffer.getByteBuffer();
		return buffer.limit() - buffer.position();
	}

	// Common
	@Override
	public final int getMessageSize() {
		// Whole message size including headers, taken from the encoded form when one exists.
		if (theEncodedBuffer != null)
			return theEncodedBuffer.getByteBuffer().limit();
		return theBuffer.getByteBuffer().limit();
	}

	@Override
	public final int getMaximumMessageSize() {
		return getBufferPool().getBufferSize();
	}

	@Override
	public final int length() throws MessageException {
		if (!thisIsReadable)
			prepareForReading();
		return theBuffer.getByteBuffer().limit() - getHeaderLength();
	}

	//Headers
	@Override
	protected final void setFixedHeaders(String... headers) throws MessageException {
		// The limit is set to the new header length, which cuts off any body bytes already
		// written, and the headers are then written again from the end of the static header.
		if (headers == null)
			return;
		super.setFixedHeaders(headers);
		int messageLength = getHeaderLength();
		ByteBuffer buffer = theBuffer.getByteBuffer();
		buffer.position(MessageUtils.getStaticHeaderLength());
		try {
			buffer.limit(messageLength);
			MessageUtils.setMessageLength(buffer, messageLength);
		} catch (Throwable ex) {
			throw new MessageException(theBuffer + " is too small for Message headers of size "
					+ messageLength, ex);
		}
		copyHeadersToBuffer(buffer, headers);
	}

	/**
	 * Uses relative puts and never grows the limit, so the limit must already cover the full
	 * header block. For example, headers "a" and "bc" take five bytes: a 2 b c 1.
	 */
	private void copyHeadersToBuffer(ByteBuffer buffer, String... headers) {
		boolean delimiter = false;
		for (String header : headers) {
			if (delimiter)
				buffer.put((byte) 2);
			else
				delimiter = true;
			byte[] headerBytes;
			try {
				headerBytes = header.getBytes("UTF-8");
			} catch (Throwable ex) {
				headerBytes = header.getBytes();
			}
			buffer.put(headerBytes);
		}
		buffer.put((byte) 1);
	}

	/**
	 * Headers can only be added while the body is empty. The new headers follow any existing ones,
	 * and the header length returned by the superclass after this call must cover exactly the
	 * bytes written below.
	 */
	@Override
	public final void setHeaders(List<String> headers) throws MessageException {
		if (headers == null || headers.size() == 0)
			return;

		if (!thisIsWritable)
			prepareForWriting();
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int messageLength = buffer.limit();
		int headerLength = getHeaderLength();
		if (messageLength > headerLength)
			throw new MessageException("Headers can not be set as message already has data");

		super.setHeaders(headers);

		messageLength = getHeaderLength();
		try {
			buffer.limit(messageLength);
			MessageUtils.setMessageLength(buffer, messageLength);
		} catch (Throwable ex) {
			throw new MessageException(theBuffer + " is too small for Message headers of size "
					+ messageLength, ex);
		}
		int staticHeaderLength = MessageUtils.getStaticHeaderLength();
		// If user headers already end in a 1, that byte becomes a 2 and writing starts just after
		// it. For example, with headers ending at 20, byte 19 turns into 2 and the new headers
		// start at 20.
		if (headerLength > staticHeaderLength) {
			//Replace last header delimiter with a field delimiter
			buffer.put(headerLength - 1, (byte) 2);
			buffer.position(headerLength);
		} else
			buffer.position(staticHeaderLength);
		boolean delimiter = false;
		for (String header : headers) {
			if (delimiter)
				buffer.put((byte) 2);
			else
				delimiter = true;
			byte[] headerBytes;
			try {
				headerBytes = header.getBytes("UTF-8");
			} catch (Throwable ex) {
				headerBytes = header.getBytes();
			}
			buffer.put(headerBytes);
		}
		buffer.put((byte) 1);
	}

	/**
	 * A fixed header is allowed only while there is neither body data nor user headers. It is
	 * spliced in the same way as in setHeaders, as one more header ending in 1.
	 */
	@Override
	final void addFixedHeader(String header) throws MessageException {
		if (!thisIsWritable)
			prepareForWriting();
		ByteBuffer buffer = theBuffer.getByteBuffer();
		int messageLength = buffer.limit();
		int headerLength = getHeaderLength();
		if (messageLength > headerLength)
			throw new MessageException("Message already has data");
		if (hasUserHeaders())
			throw new MessageException("Message already has headers");

		super.addFixedHeader(header);

		messageLength = getHeaderLength();
		try {
			buffer.limit(messageLength);
			MessageUtils.setMessageLength(buffer, messageLength);
		} catch (Throwable ex) {
			throw new MessageException(theBuffer + " can not accomodate headers of size "
					+ messageLength);
		}
		int staticHeaderLength = MessageUtils.getStaticHeaderLength();
		if (headerLength > staticHeaderLength) {
			//Replace last header delimiter with a field delimiter
			buffer.put(headerLength - 1, (byte) 2);
			buffer.position(headerLength);
		} else
			buffer.position(staticHeaderLength);
		byte[] headerBytes;
		try {
			headerBytes = header.getBytes("UTF-8");
		} catch (Throwable ex) {
			headerBytes = header.getBytes();
		}
		buffer.put(headerBytes);
		buffer.put((byte) 1);
	}

	// Buffer
	@Override
	public final ByteBuffer getBufferForWriting(ConnectionCapabilities capabilities)
			throws MessageException {
		// If an encoded copy exists, it is sent when the connection accepts its encoding;
		// otherwise the body is decoded and the encoded copy kept. With only a decoded buffer,
		// encoding is tried when the encoding byte asks for it and the connection accepts the
		// result.
		ByteBuffer buffer = null;
		if (theEncodedBuffer != null) {
			ByteBuffer encodedBuffer = theEncodedBuffer.getByteBuffer();
			byte encoding = MessageUtils.getMessageEncoding(encodedBuffer);
			if (ByteEncoding.isCompatibleWith(encoding, capabilities))
				buffer = encodedBuffer;
			else {
				if (theBuffer == null)
					decode(true);
				buffer = theBuffer.getByteBuffer();
			}
		} else {
			byte requiredEncoding = MessageUtils.getMessageEncoding(theBuffer.getByteBuffer());

			//Check if encoding is an uncompressed type
			if (ByteEncoding.isEncodingNeeded(requiredEncoding)) {
				byte encoding = ByteEncoding.encodedEncoding(requiredEncoding);
				//Check if connection support compression
				if (ByteEncoding.isCompatibleWith(encoding, capabilities)) {
					if (encode())
						buffer = theEncodedBuffer.getByteBuffer();
				}
			}

			// Covers both a connection that cannot take the encoded form and an encode() that
			// failed and reset the encoding byte to NONE.
			if (buffer == null) //Couldn't compress, so use uncompressed buffer
				buffer = theBuffer.getByteBuffer();
		}

		MessageUtils.setMessageLength(buffer, buffer.limit());

		// Locking makes every later prepareForWriting throw, so the bytes handed out here cannot
		// change while they are sent.
		setLocked(true);

		ByteBuffer readOnlyBuffer = buffer.asReadOnlyBuffer();
		// The read-only view starts at 0, so the static header and headers are sent as well. Its
		// position is its own, so this message's reading cursor is not affected.
		readOnlyBuffer.rewind();
		return readOnlyBuffer;
	}

	/**
	 * Decodes if needed, keeping any encoded copy, and returns a read-only view positioned at the
	 * body. The view shares its bytes with this buffer but has its own position and limit.
	 */
	ByteBuffer getBufferForReading() throws MessageException {
		prepareForReading();
		ByteBuffer buffer = theBuffer.getByteBuffer().asReadOnlyBuffer();
		buffer.position(getHeaderLength());
		return buffer;
	}

	// Encoding
	public final synchronized boolean encode() throws MessageException {
		// An existing encoded copy is reused. When MessageEncoding returns null, the encoding byte
		// is set to NONE, so getBufferForWriting does not try to encode this body again.
		if (theEncodedBuffer != null)
			return true;

		theEncodedBuffer = MessageEncoding.encode(theBuffer, getHeaderLength());
		if (theEncodedBuffer != null) {
			// The encoded copy would go stale after a write, so the next write decodes and drops
			// it first.
			thisIsWritable = false;
			return true;
		}
		MessageUtils.setMessageEncoding(theBuffer.getByteBuffer(), Encoding.NONE.byteValue());

		return false;
	}

	public synchronized void decode(boolean keepEncoded) throws MessageException {
		// With a decoded buffer present, this brings the length field up to date and, unless the
		// encoded copy is to be kept, drops that copy.
		if (theBuffer != null) {
			ByteBuffer decodedByteBuffer = theBuffer.getByteBuffer();
			MessageUtils.setMessageLength(decodedByteBuffer, decodedByteBuffer.limit());
			if (!keepEncoded) {
				theEncodedBuffer = null;
				thisIsWritable = true;
			}
			return;
		}
		// Neither form is present, so there is nothing to decode.
		if (theEncodedBuffer == null)
			throw new MessageException("No encoded buffer to decode");

		// With keepEncoded true the encoded copy stays available for sending and thisIsWritable is
		// left as it was. The next write then calls decode(false), which takes the branch above
		// and drops the copy.
		theBuffer = MessageEncoding.decode(theEncodedBuffer, getHeaderLength());
		thisIsReadable = true;
		if (!keepEncoded) {
			theEncodedBuffer = null;
			thisIsWritable = true;
		}
	}

	// Utility
	@Override
	public final MessageReader getReader() throws MessageException {
		return new MessageReaderImpl(this);
	}

	@Override
	public final String toString() {
		// Decodes only for display, and any failure is swallowed. In that case the body printed
		// below comes from the encoded buffer.
		if (!thisIsReadable)
			try {
				prepareForReading();
			} catch (Exception ex) { /* so as not to throw in toString() */
			}

		ByteBuffer buffer = null;
		if (theBuffer != null)
			buffer = theBuffer.getByteBuffer();
		ByteBuffer encodedBuffer = null;
		if (theEncodedBuffer != null)
			encodedBuffer = theEncodedBuffer.getByteBuffer();

		if (buffer == null)
			buffer = encodedBuffer;

		if (buffer == null)
			return "null";

		StringBuilder sb = new StringBuilder();
		sb.append("(L=");
		// When an encoded copy exists, the length and encoding shown are the encoded ones, even
		// though the body printed below is the decoded one if present.
		if (encodedBuffer == null) //No compression
			sb.append(buffer.limit());
		else
			sb.append(encodedBuffer.limit());
		sb.append(",T=");
		sb.append(MessageUtils.getMessageType(buffer));
		sb.append(",E=");
		if (encodedBuffer == null) //No compression
			sb.append(MessageUtils.getMessageEncoding(buffer));
		else
			sb.append(MessageUtils.getMessageEncoding(encodedBuffer));
		sb.append(")");

		if (hasHeaders()) {
			sb.append("[");
			headersToString(sb);
			sb.append("]");
		}
		// Delimiters print as <RD> and <FD>, and every other byte is cast to a char on its own, so
		// characters encoded in several bytes show as several chars.
		for (int i = getHeaderLength(); i < buffer.limit(); i++) {
			byte aByte = buffer.get(i);
			if (aByte == 1)
				sb.append("<RD>");
			else if (aByte == 2)
				sb.append("<FD>");
			else
				sb.append((char) aByte);
		}
		return sb.toString();
	}

	/**
	 * Joins the headers with <FD> and ends them with <RD>, matching the byte layout written by
	 * copyHeadersToBuffer.
	 */
	protected void headersToString(StringBuilder string) {
		List<String> headers = getAllHeaders();
		boolean delimiter = false;
		for (String header : headers) {
			if (delimiter)
				string.append("<FD>");
			else
				delimiter = true;
			string.append(header);
		}
		string.append("<RD>");
	}

	@Override
	public final InputStream getInputStream() {
		// The stream gets this message itself and so works on the same buffers.
		return new DataMessageInputStream(this);
	}

	@Override
	public final OutputStream getOutputStream() {
		// The stream gets this message itself and so works on the same buffers.
		return new DataMessageOutputStream(this);
	}
}
