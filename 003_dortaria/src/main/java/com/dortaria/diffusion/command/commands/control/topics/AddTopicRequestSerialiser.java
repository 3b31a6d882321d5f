/*
 * Encodes an AddTopicRequest as a path string, a 32-bit reference, the topic details and then an
 * optional content section, and decodes the same layout. Content presence is a one-byte flag: 0
 * for none, or 1 followed by the content itself. Reading rejects any other flag value with an
 * IOException, so a malformed stream is not misread as content.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.TopicDetailsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for add topic requests.
 *
 */
public final class AddTopicRequestSerialiser extends AbstractSerialiser<AddTopicRequest> {

  private final TopicDetailsSerialiser theTopicDetailsSerialiser;
  private final ContentSerialiser theContentSerialiser;

  /**
   * Construct with required sub-serialisers.
   *
   * @param topicDetailsSerialiser details serialiser
   * @param contentSerialiser content serialiser
   */
  public AddTopicRequestSerialiser(TopicDetailsSerialiser topicDetailsSerialiser,
                                   ContentSerialiser contentSerialiser) {
    super(AddTopicRequest.class);

    theTopicDetailsSerialiser = topicDetailsSerialiser;
    theContentSerialiser = contentSerialiser;
  }

  @Override
  public void write(OutputStream out, AddTopicRequest request) throws IOException {
    EncodedDataCodec.writeString(out, request.getTopicPath());
    EncodedDataCodec.writeInt32(out, request.getReference());

    theTopicDetailsSerialiser.write(out, request.getTopicDetails());

    // The flag byte tells readUnchecked whether content bytes follow; without it the reader could
    // not tell null content from present content.
    final Content content = request.getContent();
    if (content == null) {
      EncodedDataCodec.writeByte(out, (byte) 0);
    }
    else {
      EncodedDataCodec.writeByte(out, (byte) 1);
      theContentSerialiser.write(out, content);
    }
  }

  @Override
  protected AddTopicRequest readUnchecked(InputStream in) throws IOException {
    final String topicName = EncodedDataCodec.readString(in);
    final int reference = EncodedDataCodec.readInt32(in);
    final TopicDetails details = theTopicDetailsSerialiser.read(in);

    // The flag must be read after the details so the stream position matches the writer's layout.
    final byte contentOption = EncodedDataCodec.readByte(in);

    final Content content;

    if (contentOption == 1) {
      content = theContentSerialiser.read(in);
    }
    else if (contentOption == 0) {
      content = null;
    }
    else {
      throw new IOException("Invalid content option value");
    }
    // Content is null when the flag was 0, matching AddTopicRequest's convention that null means
    // no content.
    return new AddTopicRequest(topicName, reference, details, content);
  }
}
