/*
 * Selects the concrete JSON Patch operation type from the "op" property and converts each
 * operation's "value" member to CBOR bytes during deserialisation. ValueDeserialiser prints the
 * value subtree back to JSON text, and stringToCbor streams that text into a CBOR generator; a
 * JSON null becomes the single CBOR null byte.
 */
package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Abstract class for all operations.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes({
  // Jackson matches the "op" text against these names, so {"op":"add", ...} is built through
  // AddOperation's creator.
  @JsonSubTypes.Type(value = AddOperation.class, name = "add"),
  @JsonSubTypes.Type(value = CopyOperation.class, name = "copy"),
  @JsonSubTypes.Type(value = MoveOperation.class, name = "move"),
  @JsonSubTypes.Type(value = ReplaceOperation.class, name = "replace"),
  @JsonSubTypes.Type(value = TestOperation.class, name = "test"),
  @JsonSubTypes.Type(value = RemoveOperation.class, name = "remove")
})
public abstract class AbstractPatchOperation implements PatchOperation {

  /**
   * @throws JSONPatchException When the pointers in the patch are not valid
   */
  public abstract void validate() throws JSONPatchException;

  /**
   * Used to deserialize values used in operations.
   *
   */
  protected static class ValueDeserialiser extends JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(
        com.fasterxml.jackson.core.JsonParser jsonParser,
        DeserializationContext deserializationContext) throws IOException {

      // Reading the whole subtree and printing it back gives one complete JSON text for objects,
      // arrays and scalars alike.
      String value = JsonPatchFunctions.OBJECT_MAPPER.readTree(jsonParser).toString();

      return stringToCbor(value);
    }

    @Override
    public byte[] getNullValue(DeserializationContext ctxt) {
      JsonToken token = ctxt.getParser().currentToken();
      // An explicit JSON null leaves the parser on VALUE_NULL; any other token means the member
      // was missing, and that is rejected.
      if (token != JsonToken.VALUE_NULL) {
        throw new TopicUpdate.InvalidPatchException("Malformed patch, value was absent.");
      }
      // Returning bytes rather than null keeps the subclasses' Arrays.copyOf constructors from
      // failing on a JSON null.
      return new byte[]{(byte) 0xf6}; // CBOR_NULL
    }

  }

  private static byte[] stringToCbor(String json) {
    try {
      final JsonParser parser = JacksonContext.JSON_FACTORY.createParser(json);
      // A null token means the text held no value at all, e.g. empty input.
      if (parser.nextToken() == null) {
        throw new InvalidDataException("No JSON value found");
      }
      final ByteArrayOutputStream baos =
        new ByteArrayOutputStream(json.length());
      final JsonGenerator g =
        JacksonContext.createCborGenerator(baos);
      g.copyCurrentStructure(parser);
      g.close();
      // The copy leaves the parser on the value's last token, so another token means trailing
      // content such as "1 2".
      if (parser.nextToken() != null) {
        throw new InvalidDataException("Input contains more than one value");
      }
      return baos.toByteArray();
    }
    catch (final IOException e) {
      throw new InvalidDataException(e);
    }
  }
}
