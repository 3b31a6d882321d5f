/*
 * Holds the path of one JSON patch remove step; Jackson builds it through the annotated
 * constructor. validate checks that the pointer parses, and computeDelta passes the path to
 * JsonPatchFunctions.remove. That method indexes the given value itself and returns the binary
 * delta that deletes the target, or throws when the target is absent.
 */
package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A remove operation. Each valid remove operation is a json object containing a path.
 */
@Immutable
public final class RemoveOperation extends AbstractPatchOperation {

  private final String path;

  /**
   * Constructor.
   *
   * @param path the pointer to the value to remove
   */
  @JsonCreator
  public RemoveOperation(@JsonProperty("path") String path) {
    // Rejects a patch object without a path at construction, so every later method can use the
    // field without a null check.
    this.path = Objects.requireNonNull(
        path,
        "Remove operation path is null.");
  }

  @Override
  public void validate() throws JSONPatchException {
    try {
      // Only whether parsing fails matters here; the parsed pointer is discarded, and remove
      // parses the string again.
      JSONPointer.parse(path);
    }
    catch (IllegalArgumentException ex) {
      throw new JSONPatchException("JSON pointer in remove operation is invalid : " + ex.getMessage());
    }
  }

  /**
   * @return path
   */
  public String getPath() {
    return path;
  }

  @Override
  public InternalBinaryDelta computeDelta(IBytes value, CborIndex index) throws TopicUpdate.FailedPatchException {
    // The index argument is passed on, but remove builds its own index from the value, since
    // earlier steps may already have changed it.
    return JsonPatchFunctions.remove(value, index, path);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RemoveOperation that = (RemoveOperation) o;
    // Two remove operations are equal only when their path strings match exactly, which keeps this
    // consistent with hashCode.
    return path.equals(that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path);
  }

  @Override
  public String toString() {
    return "RemoveOperation{" +
           "path='" + path + '\'' +
           '}';
  }
}
