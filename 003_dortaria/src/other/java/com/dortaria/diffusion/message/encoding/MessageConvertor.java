package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * A message convertor is used to generate a message with a new encoding from
 * an incoming message that has a different encoding.
 * 
 */
public abstract class MessageConvertor {
  // the target encoding (used to set on the outgoing message)
  private byte theTargetEncoding;

  /**
   * The buffer to write converted data in to - allocated / resized as needed.
   */
  private byte[] theOutputBuffer;

  /**
   * Create a new message convertor
   * 
   * @param targetEncoding
   */
  public MessageConvertor(byte targetEncoding) {
    // This byte is written into the header of every converted message.
    theTargetEncoding = targetEncoding;
  }

  /**
   * Sets the output buffer for use
   * 
   * @param buffer
   */
  protected final void setOutputBuffer(byte[] buffer) {
    // Subclasses set this from doConvert. convert copies the first n bytes of it, where n is
    // doConvert's result, so it must hold at least that many.
    theOutputBuffer = buffer;
  }

  /**
   * Gets the output buffer
   * 
   * @return The output buffer
   */
  protected final byte[] getOutputBuffer() {
    return theOutputBuffer;
  }

  /**
   * Convert the specified message to the desired target enoding.
   * 
   * @param inputByteBuffer
   *          The byte buffer containing the message
   * @param headerLength
   *          The required length of the message header
   * @return The converted message. This may be null, if the conversion was not
   *         necessary.
   * @throws MessageException
   *           Indicates the message could not be converted
   */
  public final ByteBuffer convert(ByteBuffer inputByteBuffer, int headerLength) throws MessageException {
    // The caller's position is saved here and restored in finally, so the input buffer's position
    // is unchanged on return, whether conversion succeeds, is skipped or fails.
    int initialPosition = inputByteBuffer.position();
    try {
      // move past the header
      inputByteBuffer.position(headerLength);

      // get the message body
      byte[] data = new byte[inputByteBuffer.remaining()];

      // The body runs from index headerLength to the limit, so the header is taken to start at
      // index 0. For example, a limit of 120 and a header of 20 copies 100 bytes.
      inputByteBuffer.get(data);

      // convert the data
      int convertedDataLength = doConvert(data);
      // -1 is the only value that skips conversion. Any other value, including 0, builds a new
      // message.
      if (convertedDataLength == -1) {
        // no conversion necessary
        return null;
      }
      else {
        // now create the new message with the required target encoding
        int outputMessageSize = convertedDataLength + headerLength;

        // The size includes the header: 100 converted bytes plus a 20 byte header gives 120, and
        // that total is also written as the message length.
        ByteBuffer outputByteBuffer = ByteBuffer.allocate(outputMessageSize);

        // copy the header
        MessageUtils.copyMessageHeader(inputByteBuffer, outputByteBuffer, headerLength);

        // now set the limit so that the target length is set
        outputByteBuffer.limit(outputMessageSize);

        // and set the length to the new value
        MessageUtils.setMessageLength(outputByteBuffer, outputMessageSize);

        // and set the encoding to the new values
        MessageUtils.setMessageEncoding(outputByteBuffer, theTargetEncoding);

        // add the converted data
        outputByteBuffer.put(theOutputBuffer, 0, convertedDataLength);

        // reset the position of the output buffer so that it can be read
        outputByteBuffer.position(headerLength);
        // The returned buffer is positioned at the start of the body, not at 0.
        return outputByteBuffer;
      }
    }
    catch (Throwable ex) {
      // Any Throwable, including errors from doConvert, is wrapped, with the original kept as the
      // cause.
      throw new MessageException("Unable to convert message in " + inputByteBuffer + " to encoding " + theTargetEncoding, ex);
    }
    finally {
      // reset runs after every call, including the -1 and failure paths, before the input position
      // is restored.
      reset();
      // reset the position to its initial value so that further operations
      // can safely proceed
      inputByteBuffer.position(initialPosition);
    }
  }

  /**
   * Performs the conversion of the message body data
   * 
   * @param data The data to convert
   * @return The length of the converted data put into the output buffer, or
   *         -1 if no conversion is necessary.
   * @throws MessageException
   */
  protected abstract int doConvert(byte[] data) throws MessageException;

  /**
   * Reset after conversion has occured
   */
  protected abstract void reset();
}
