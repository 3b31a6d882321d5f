/*
 * Holds one replace step of a JSON Patch: a pointer string and the replacement value as CBOR
 * bytes. Both are passed to JsonPatchFunctions.replace, which computes a delta from the current
 * value and its CborIndex. Construction only rejects a null path; pointer syntax is left to
 * validate.
 */
package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;

import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A replace operation. Each valid replace operation is a json object containing a path and a value.
 */
@Immutable
public final class ReplaceOperation extends AbstractPatchOperation {

  private final String path;

  @JsonDeserialize(using = ValueDeserialiser.class)

  private final byte[] value;


  /**
   * Constructor.
   *
   * @param value the json value, represented as CBOR, to replace with
   * @param path the pointer to the path where the operation should be
   */
  @JsonCreator
  public ReplaceOperation(@JsonProperty("path") String path, @JsonProperty("value") byte[] value) {
    this.path = Objects.requireNonNull(path, "Replace operation path is null.");
    // Copying keeps the operation unaffected if the caller later edits its array; for a JSON null
    // the deserialiser passes the one CBOR null byte, not null.
    this.value = Arrays.copyOf(value, value.length);
  }

  @Override
  public void validate() throws JSONPatchException {
    try {
      JSONPointer.parse(path);
    }
    catch (IllegalArgumentException ex) {
      // IllegalArgumentException from the parser is rethrown as the checked JSONPatchException
      // with the same message.
      throw new JSONPatchException("JSON pointer in replace operation is invalid : " + ex.getMessage());
    }
  }

  /**
   * @return path
   */
  public String getPath() {
    return path;
  }

  /**
   * @return value
   */
  public byte[] getValue() {
    return Arrays.copyOf(value, value.length);
  }

  @Override
  public InternalBinaryDelta computeDelta(IBytes sourceValue, CborIndex index) throws TopicUpdate.FailedPatchException {
    // The stored bytes go to JsonPatchFunctions.replace unwrapped; sourceValue and index describe
    // the value being patched.
    return JsonPatchFunctions.replace(sourceValue, index, path, value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ReplaceOperation that = (ReplaceOperation) o;
    return path.equals(that.path) &&
           Arrays.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    // Combines the path hash and the array content hash with the usual factor 31, matching equals,
    // which compares the bytes by content.
    int result = Objects.hash(path);
    result = 31 * result + Arrays.hashCode(value);
    return result;
  }

  @Override
  public String toString() {
    return "ReplaceOperation{" +
           "path='" + path + '\'' +
           ", value=" + Arrays.toString(value) +
           '}';
  }
}
