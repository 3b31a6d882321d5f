/*
 * Encodes an AddTopicResponse as its status code byte, followed by the fail reason code byte only
 * when the status is FAIL. Decoding maps the three non-failure statuses back to the shared
 * constants, so those results match the constants by identity as well as by equals. Only a FAIL
 * status builds a new instance.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse.Status;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Add topic response serialiser.
 *
 */
public class AddTopicResponseSerialiser extends AbstractSerialiser<AddTopicResponse> {

  /**
   * The converters translate byte codes back to enum constants, and each serialiser instance
   * creates its own pair.
   */
  private final ByteEnumConverter<TopicAddFailReason> topicAddFailReasonConverter =
      ByteEnumConverter.forClass(TopicAddFailReason.class);
  private final ByteEnumConverter<Status> addTopicResponseStatusConverter =
      ByteEnumConverter.forClass(Status.class);

  /**
   * Constructor.
   */
  public AddTopicResponseSerialiser() {
    super(AddTopicResponse.class);
  }

  @Override
  public void write(OutputStream out, AddTopicResponse response) throws IOException {
    Status status = response.getStatus();
    EncodedDataCodec.writeByte(out, status.getCode());

    // Send failure reason if required
    if (status == Status.FAIL) {
      // A FAIL response must carry a non-null fail reason; its byte follows the status byte
      // directly.
      EncodedDataCodec.writeByte(out, response.getFailReason().getCode());
    }
  }

  @Override
  protected AddTopicResponse readUnchecked(InputStream in) throws IOException {
    final Status status = addTopicResponseStatusConverter.fromCode(EncodedDataCodec.readByte(in));

    switch (status) {
    case OK:
      return AddTopicResponse.OK;
    case OK_CACHED:
      return AddTopicResponse.OK_CACHED;
    // CACHE_FAILURE decodes to the RECACHE constant, whose name differs from its status.
    case CACHE_FAILURE:
      return AddTopicResponse.RECACHE;
    case FAIL:
      // The reason byte is read only in this case, mirroring write.
      return new AddTopicResponse(topicAddFailReasonConverter.fromCode(EncodedDataCodec.readByte(in)));
    }

    // This line is reached only if Status gains a constant not handled above, since each of the
    // four current constants returns.
    throw new IOException("Unexpected status");
  }

}
