/*
 * For each add, update or remove event, cuts a slice from the source topic path and pushes it onto
 * the shared PathStack. It then passes the event to the next node and pops the slice afterwards.
 * When the source path has too few parts, the event goes no further down this chain.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A {@link ChainNode} that maps the source path.
 */
@Immutable
final class SourcePathProcessor extends AbstractChainNode {

  private final int theStart;

  private final int theLength;

  SourcePathProcessor(ChainNode nextNode, SourcePathMapping pathMapping) {
    super(nextNode);
    theStart = pathMapping.getStart();
    theLength = pathMapping.getLength();
  }

  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext configuration,
      PathStack path,
      IBytes newValue) {

    String pathSuffix = extractSubPath(
        evaluationContext.getSource().getPath(),
        theStart,
        theLength);
    // Null means the path has fewer than theStart parts, so the event is dropped here.
    if (pathSuffix != null) {
      path.push(pathSuffix);
      evaluationContext.add(next(), configuration, path, newValue);
      // Popping restores the stack for the caller, since the same PathStack is passed up and down
      // the chain.
      path.pop();
    }
  }

  @Override
  public void update(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext configuration,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    String pathSuffix = extractSubPath(
        evaluationContext.getSource().getPath(),
        theStart,
        theLength);
    if (pathSuffix != null) {
      path.push(pathSuffix);
      evaluationContext.update(next(), configuration, path, oldValue, newValue, delta);
      path.pop();
    }
  }

  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext configuration,
      PathStack path,
      IBytes oldValue) {

    String pathSuffix = extractSubPath(
        evaluationContext.getSource().getPath(),
        theStart,
        theLength);
    if (pathSuffix != null) {
      path.push(pathSuffix);
      evaluationContext.remove(next(), configuration, path, oldValue);
      path.pop();
    }
  }

  /**
   * Extract the specified sub-path from the source path.
   *
   * @param path  a path
   * @param start the start of the sub-path
   * @param length the length of the sub-path
   * @return the extracted sub-path, or null if the path has too few parts
   */
  static String extractSubPath(String path, int start, int length) {
    // This skips start parts. For "a/b/c/d" with start 1 the index is 2, just past the first '/'.
    // Start 0 gives 0, the whole path.
    int startIndex = findPart(path, 0, start);
    if (startIndex == -1) {
      return null;
    }

    if (length == -1) {
      return path.substring(startIndex);
    }

    // This counts length more parts from startIndex. With length 2 the index reaches 6, one past
    // the '/' that ends the slice.
    int endIndex = findPart(path, startIndex, length);
    if (endIndex == -1) {
      // Fewer than length parts remain, so the slice runs to the end.
      return path.substring(startIndex);
    }

    // Minus one drops the closing '/': substring(2, 5) gives "b/c".
    return path.substring(startIndex, endIndex - 1);
  }

  private static int findPart(
      String path,
      int startIndex,
      int skipParts) {

    int index = startIndex;
    for (int i = 0; i < skipParts; i++) {
      index = path.indexOf('/', index);
      if (index == -1) {
        break;
      }
      // Stepping past the '/' leaves the index at the first character of the next part.
      index++;
    }
    return index;
  }

  int getStart() {
    return theStart;
  }

  int getLength() {
    return theLength;
  }

  @Override
  int nodeHashCode() {
    return theLength + theStart;
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof SourcePathProcessor)) {
      return false;
    }
    SourcePathProcessor other = (SourcePathProcessor) obj;
    return theStart == other.theStart && theLength == other.theLength;
  }

}
