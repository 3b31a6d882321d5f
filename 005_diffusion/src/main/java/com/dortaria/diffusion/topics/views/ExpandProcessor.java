package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link ChainNode} that expands the array or object at a pointer of the value into one
 * path for each of its members. The member's index or key, or the scalar at the path pointer
 * of the member, is appended to the path, and the member is the value passed on.
 */
@Immutable
final class ExpandProcessor extends AbstractChainNode {

  private final JSONPointer theSourcePointer;

  /**
   * Null to use the index or key of each member.
   */
  private final JSONPointer thePathPointer;

  ExpandProcessor(ChainNode nextNode, ExpandPathMapping pathMapping) {
    super(nextNode);
    theSourcePointer = pathMapping.getSourcePointer();
    thePathPointer = pathMapping.getPathPointer();
  }

  @Override
  public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes newValue) {
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    // Expanding reads JSON with cursors; other values give no path.
    if (cursors == null) {
      return;
    }
    for (Member member : members(cursors.getNewCursor(), newValue, viewContext).values()) {
      member.push(path);
      evaluationContext
          .withNewCursor(member.theCursor)
          .add(next(), viewContext, path, member.theValue);
      path.pop();
    }
  }

  @Override
  public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes oldValue, IBytes newValue, IBytes delta) {
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    if (cursors == null) {
      return;
    }
    final Map<String, Member> oldMembers = members(cursors.getOldCursor(), oldValue, viewContext);
    final Map<String, Member> newMembers = members(cursors.getNewCursor(), newValue, viewContext);
    final ChainNode next = next();

    // A member under the same path part is updated, one gone is removed, a new one is added.
    for (Map.Entry<String, Member> entry : oldMembers.entrySet()) {
      final Member oldMember = entry.getValue();
      final Member newMember = newMembers.remove(entry.getKey());
      oldMember.push(path);
      if (newMember == null) {
        evaluationContext
            .withNewCursors(oldMember.theCursor, cursors.getNewCursor())
            .remove(next, viewContext, path, oldMember.theValue);
      }
      else {
        evaluationContext
            .withNewCursors(oldMember.theCursor, newMember.theCursor)
            .update(next, viewContext, path, oldMember.theValue, newMember.theValue, null);
      }
      path.pop();
    }
    for (Member newMember : newMembers.values()) {
      newMember.push(path);
      evaluationContext
          .withNewCursors(cursors.getOldCursor(), newMember.theCursor)
          .add(next, viewContext, path, newMember.theValue);
      path.pop();
    }
  }

  @Override
  public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes oldValue) {
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    if (cursors == null) {
      return;
    }
    for (Member member : members(cursors.getOldCursor(), oldValue, viewContext).values()) {
      member.push(path);
      evaluationContext
          .withNewCursors(member.theCursor, cursors.getNewCursor())
          .remove(next(), viewContext, path, member.theValue);
      path.pop();
    }
  }

  /**
   * Reads the members of the value at the source pointer.
   *
   * @return the members by the text of their path parts, in order
   */
  private Map<String, Member> members(CborIndex.Cursor cursor, IBytes value, TopicViewContext viewContext) {
    if (cursor == null || TopicViewUtils.isNullJSONValue(value) || !cursor.find(theSourcePointer)) {
      return Collections.emptyMap();
    }
    final CborIndex node = cursor.currentNode();
    final boolean isArray = node.type() == CborIndex.Cursor.NodeType.ARRAY;
    if (!isArray && node.type() != CborIndex.Cursor.NodeType.OBJECT) {
      return Collections.emptyMap();
    }

    final Map<String, Member> result = new LinkedHashMap<>();
    final int size = node.size();
    for (int i = 0; i < size; i++) {
      final String key = isArray ? Integer.toString(i) : node.key(i);
      final IBytes memberValue = cursor.readValueCopy(
          isArray ? theSourcePointer.withIndex(i) : theSourcePointer.withKey(key));
      if (memberValue == null) {
        continue;
      }
      try {
        final CborIndex.Cursor memberCursor = CborIndex.buildIndex(memberValue).createCursor(memberValue);
        final Member member;
        if (thePathPointer == null) {
          member = new Member(viewContext.replaceSeparator(key), null, memberValue, memberCursor);
        }
        else {
          final CborIndex.Cursor.Mark root = memberCursor.recordMark();
          final CborScalar scalar = viewContext.replaceSeparator(memberCursor.readScalar(thePathPointer));
          memberCursor.resetToMark(root);
          member = new Member(null, scalar, memberValue, memberCursor);
        }
        result.put(member.toString(), member);
      }
      catch (IOException | InvalidCborException ex) {
        // A member without a readable path part gives no path.
      }
    }
    return result;
  }

  @Override
  int nodeHashCode() {
    return Objects.hash(theSourcePointer, thePathPointer);
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof ExpandProcessor)) {
      return false;
    }
    final ExpandProcessor other = (ExpandProcessor) obj;
    return theSourcePointer.equals(other.theSourcePointer)
        && Objects.equals(thePathPointer, other.thePathPointer);
  }

  /**
   * A member of the expanded value, with the path part it gives.
   */
  private static final class Member {
    private final String thePart;
    private final CborScalar theScalarPart;
    private final IBytes theValue;
    private final CborIndex.Cursor theCursor;

    private Member(String part, CborScalar scalarPart, IBytes value, CborIndex.Cursor cursor) {
      thePart = part;
      theScalarPart = scalarPart;
      theValue = value;
      theCursor = cursor;
    }

    private void push(PathStack path) {
      if (thePart != null) {
        path.push(thePart);
      }
      else {
        path.push(theScalarPart);
      }
    }

    @Override
    public String toString() {
      return thePart != null ? thePart : theScalarPart.toString();
    }
  }
}
