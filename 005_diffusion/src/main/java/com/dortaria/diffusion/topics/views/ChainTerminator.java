/*
 * Ends every evaluation chain by turning the value that reaches it into concrete bytes and handing
 * it to the view context as a reference-topic add or update at the path on the path stack. A value
 * may be a marker object, which means the real value has to be read from the old or new CBOR index
 * cursor in the context. resolveValue swaps such markers for JSON read from that cursor, either as
 * a shared view or as a copy. An update is dropped when its resolved old and new values are equal,
 * and remove must never reach this node.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

/**
 * The terminator for the evaluation chain. It evaluates updates and adds and
 * generates the events for derived topics.
 *
 */
final class ChainTerminator extends AbstractChainNode {

  /**
   * Constructor.
   */
  ChainTerminator() {
    super(null);
  }

  @Override
  public void update(TopicViewEvaluationContext context, TopicViewContext viewContext, PathStack pathStack, IBytes oldValue, IBytes newValue, IBytes delta) {
    CborIndex.Cursor oldCursor = getOldCursor(context);
    CborIndex.Cursor newCursor = getNewCursor(context);
    // The order of these tests matters. equalValues runs only when both values are cursor markers,
    // so a null cursor from a context without cursors is not touched for plain values. When both
    // values are markers and the cursors hold equal values, the whole update is skipped.
    if (!useCursors(oldValue) || !useCursors(newValue) || !oldCursor.equalValues(newCursor)) {
      ReferenceSource source = context.getSource();
      IBytes resolvedOldValue = resolveValue(source, oldValue, oldCursor);
      IBytes resolvedNewValue = resolveValue(source, newValue, newCursor);
      // Objects.equals accepts null on either side, so two null resolved values also count as
      // equal and send nothing.
      if (!Objects.equals(resolvedOldValue, resolvedNewValue)) {
        viewContext.updateReferenceTopic(
                pathStack.toString(),
                (TopicViewEvaluationContextUpdate) context,
                resolvedOldValue,
                resolvedNewValue,
                delta);
      }
    }
  }

  /**
   * This compares by identity, so only the two marker instances count and an ordinary byte value
   * never does.
   */
  private static boolean useCursors(IBytes value) {
    return value == VALUE_FROM_CURSOR || value == INDEPENDENT_VALUE_FROM_CURSOR;
  }

  @Override
  public void add(TopicViewEvaluationContext context, TopicViewContext viewContext, PathStack pathStack, IBytes value) {
    ReferenceSource source = context.getSource();
    value = resolveValue(source, value, getNewCursor(context));
    String path = pathStack.toString();
    // A preserved topic is updated or added only when the view preserves topics and the event
    // comes from an update context; every other add creates a new reference topic.
    if (viewContext.preservesTopics()
        && context instanceof TopicViewEvaluationContextUpdate) {
      viewContext.updateOrAddPreservedReferenceTopic(
              path,
              source,
              (TopicViewEvaluationContextUpdate) context,
              value);
    } else {
      viewContext.addReferenceTopic(path, source, value);
    }
  }

  @Override
  public void remove(TopicViewEvaluationContext context, TopicViewContext viewContext, PathStack pathStack, IBytes oldValue) {
    // Removes have to be handled by earlier nodes; with assertions disabled this method does
    // nothing.
    assert false : "remove called in terminator node";

  }

  @Override
  int nodeHashCode() {
    return ChainTerminator.class.hashCode();
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    return obj instanceof ChainTerminator;
  }

  private static IBytes resolveValue(
      ReferenceSource referenceSource,
      IBytes value,
      CborIndex.Cursor cursor
  ) {
    if (value == INDEPENDENT_VALUE_FROM_CURSOR) {
      ArrayIBytes shared = ArrayIBytes.toArrayIBytes(cursor.readValueShared());
      // The shared view is kept when it spans more than 75% of its backing array, and otherwise a
      // copy is read. A length of 80 in a 100-byte array gives 320 > 300 and stays shared, while
      // 75 gives 300 > 300, which is false, so it is copied.
      if (isMoreThan75Percent(shared.length(), shared.bytes().length)) {
        return toJSON(shared);
      }

      return toJSON(cursor.readValueCopy());
    } else if (value == VALUE_FROM_CURSOR) {
      return shareValueIfPossible(referenceSource, cursor);
    }
    return value;
  }

  private static boolean isMoreThan75Percent(int part, int whole) {
    long partLong = part;
    long wholeLong = whole;
    // Tests part*4 > whole*3 with shifts, using long arithmetic so that large int lengths cannot
    // overflow.
    return (partLong << 2) > (wholeLong + (wholeLong << 1));
  }

  private static IBytes shareValueIfPossible(ReferenceSource referenceSource, CborIndex.Cursor cursor) {
    // When the source has no binary value for evaluations, the cursor value is copied; otherwise
    // the shared view is used.
    if (referenceSource.getBinaryValueForTopicViewEvaluations() == null) {
      return toJSON(cursor.readValueCopy());
    } else {
      return toJSON(cursor.readValueShared());
    }
  }

  private static IBytes toJSON(IBytes iBytes) {
    final ArrayIBytes array = ArrayIBytes.toArrayIBytes(iBytes);
    return IBytes.toIBytes(new JSONImpl(array.bytes(), array.offset(), array.length()));
  }

  /**
   * Returns null when the context carries no cursors, and the same holds for getNewCursor.
   */
  private static CborIndex.Cursor getOldCursor(TopicViewEvaluationContext context) {
    TopicViewEvaluationContext.Cursors cursors = context.getCursors();
    if (cursors != null) {
      return cursors.getOldCursor();
    }
    return null;
  }

  private static CborIndex.Cursor getNewCursor(TopicViewEvaluationContext context) {
    TopicViewEvaluationContext.Cursors cursors = context.getCursors();
    if (cursors != null) {
      return cursors.getNewCursor();
    }
    return null;
  }

}
