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
 * A move operation. Each valid move operation is a json object containing a path and a from.
 */
@Immutable
public final class MoveOperation extends AbstractPatchOperation {

  private final String path;

  private final String from;

  /**
   * Constructor.
   *
   * @param path the pointer to the path where the operation should be
   * @param from the pointer to the path where the value should be moved from
   */
  @JsonCreator
  public MoveOperation(@JsonProperty("path") String path, @JsonProperty("from") String from) {
    this.path = Objects.requireNonNull(path, "Move operation path is null.");
    // A missing "from" fails here with a NullPointerException, before validate can run.
    this.from = Objects.requireNonNull(from, "Move operation from is null.");
  }

  @Override
  public void validate() throws JSONPatchException {
    try {
      JSONPointer.parse(path);
      // Both pointers are parsed in turn. The first invalid one ends the check and its message is
      // reported.
      JSONPointer.parse(from);
    }
    catch (IllegalArgumentException ex) {
      throw new JSONPatchException("JSON pointer in move operation is invalid : " + ex.getMessage());
    }
  }

  /**
   * @return path
   */
  public String getPath() {
    return path;
  }

  /**
   * @return from
   */
  public String getFrom() {
    return from;
  }

  @Override
  public InternalBinaryDelta computeDelta(IBytes value, CborIndex index) throws TopicUpdate.FailedPatchException {
    // The helper takes the source pointer first and the target second, the reverse of the
    // constructor's order. Swapped arguments would move the value the wrong way.
    return JsonPatchFunctions.move(value, index, from, path);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MoveOperation that = (MoveOperation) o;
    return path.equals(that.path) &&
           from.equals(that.from);
  }

  @Override
  public int hashCode() {
    // This agrees with equals, which compares path and from.
    return Objects.hash(path, from);
  }

  @Override
  public String toString() {
    return "MoveOperation{" +
           "path='" + path + '\'' +
           ", from='" + from + '\'' +
           '}';
  }
}
