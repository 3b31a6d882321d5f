package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDelta;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * See {@link JSONDelta} for documentation.
 */
@Immutable
final class JSONDeltaImpl implements JSONDelta {

    /**
     * Maps each JSON pointer to the removed part of the old value or the inserted part of the new
     * value.
     */
    private final JSONPointerMap<JSON> removed = new JSONPointerMap<>();
    private final JSONPointerMap<JSON> inserted = new JSONPointerMap<>();

    /**
     * Without a binary delta, the change is recorded as a whole-value replacement at the root.
     */
    JSONDeltaImpl(JSONImpl original, JSONImpl newValue) {
        this.removed.put(JSONPointer.ROOT, original);
        this.inserted.put(JSONPointer.ROOT, newValue);
    }

    /**
     * The visitor walks the binary delta and fills removed and inserted as it goes.
     */
    JSONDeltaImpl(JSONImpl original, JSONImpl newValue, BinaryDeltaImpl binaryDelta) {
        binaryDelta.visit(new DeltaVisitor(original, newValue));
    }

    @NotThreadSafe
    private final class DeltaVisitor implements BinaryDeltaImpl.Visitor {

        private final JSONImpl oldValue;
        private final JSONImpl newValue;
        private final SpanParser oldParser;
        private final SpanParser newParser;
        private final JSONPointerMap<SplitStructure> removedSplitStructures = new JSONPointerMap<>();
        private final JSONPointerMap<SplitStructure> insertedSplitStructures = new JSONPointerMap<>();
        private int oldOffset = 0;
        private int newOffset = 0;
        private JSONPointer pendingRemove = null;
        private JSONImpl pendingRemoveValue = null;
        private JSONPointer pendingInsert = null;
        private JSONImpl pendingInsertValue = null;

        private DeltaVisitor(JSONImpl oldValue, JSONImpl newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.oldParser = new SpanParser(oldValue);
            this.newParser = new SpanParser(newValue);
        }

        @Override
        public boolean match(int start, int length) {
            // Old bytes between the previous position and this match are absent from the new
            // value, so they are handled as a delete first.
            handleDelete(oldOffset, start - oldOffset);
            handleMatch(start, length);
            return true;
        }

        private void handleDelete(int start, int length) {
            checkInvariants();
            final int end = start + length;
            try {
                // It starts with a match
                if ((oldParser.nextByte() < end) &&
                    // It contains a removal...
                    (oldParser.spanTo(end, remove) != 0 ||
                     // ...up to but not including the next top-level start
                     oldParser.nextByte() > end)) {
                    // If the insert spans from its current location to the next top-level start then discard it
                    newParser.spanToNext(this.newOffset + 1, insert);
                }
            } catch (IOException e) {
                throw new InvalidDataException(e);
            }
        }


        private void handleMatch(int start, int length) {
            checkInvariants();
            int newStart = this.newOffset;
            final int end = start + length;
            // Matched bytes are copied into the new value, so newOffset grows by the match length
            // while oldOffset jumps to the match end.
            this.newOffset += length;
            this.oldOffset = end;
            final int oldNextByte = oldParser.nextByte();
            final int newNextByte = newParser.nextByte();
            try {
                if (newNextByte > newStart && oldNextByte == start) {
                    // If this match starts with a new top-level pointer,
                    // then assume the first match is just a hash match up to the first byte, and nothing more
                    this.oldParser.spanToNext(start + 1, remove);
                } else if (oldNextByte > start && newNextByte == newStart) {
                    // It spans to the next top-level pointer (will be true if it's the last match)
                    this.newParser.spanToNext(newStart + 1, insert);
                }
                // These record only the last part each parser reports, so that part can be paired
                // across old and new before it is emitted.
                LastResult lastOld = new LastResult(removedSplitStructures);
                LastResult lastNew = new LastResult(insertedSplitStructures);
                this.oldParser.spanTo(end, lastOld);
                this.newParser.spanTo(this.newOffset, lastNew);

                // Hold the last element if the match is split in both delete and insert
                // (the insert may have already been combined and flushed)
                boolean oldSplit = lastOld.foundLast() && oldParser.nextByte() > end;
                boolean newSplit = lastNew.foundLast() && newParser.nextByte() > this.newOffset;
                if (oldSplit && newSplit) {
                    // The two delta records are part of the same split structure
                    lastOld.consumeLast(remove);
                    lastNew.consumeLast(insert);
                } else if (oldSplit && lastOld.lastStart >= end) {
                    // Split on one side only: a part wholly after the match (the value read after
                    // its key) is in the change that follows, so it is passed on; one that began
                    // inside the match is left to the other side's next change.
                    lastOld.consumeLast(remove);
                } else if (newSplit && lastNew.lastStart >= this.newOffset) {
                    lastNew.consumeLast(insert);
                }
            } catch (IOException e) {
                throw new InvalidDataException(e);
            }
        }

        @Override
        public boolean insert(byte[] bytes) {
            checkInvariants();
            // Inserted bytes extend the new value only; oldOffset is unchanged.
            this.newOffset += bytes.length;
            try {
                // It starts with a delete
                if (this.newParser.nextByte() < this.newOffset &&
                    // It contains some inserts...
                    (this.newParser.spanTo(this.newOffset, insert) != 0 ||
                     // ...up to but not including the next top-level 
                     this.newParser.nextByte() > this.newOffset)) {
                    // If the delete spans from its current location to the next top-level start then discard it
                    this.oldParser.spanToNext(this.oldOffset + 1, remove);
                }
            } catch (IOException e) {
                throw new InvalidDataException(e);
            }
            return true;
        }

        @Override
        public void end() {
            // If there is a final delete, then emit it
            handleDelete(oldOffset, oldValue.length() - oldOffset);
            // Always emit a trailing insert. In context, it will only be emitted if it contains a delete.
            addInsert(null, null);
            // Ensure that any delete is emitted if it wasn't absorbed by the code above
            addRemove(null, null);
            // This runs only after every pending change is flushed, so removed and inserted are
            // complete when child counts are compared.
            replaceFullRemovedStructures();
            replaceFullInsertedStructures();
        }

        @Override
        public void noChange() {
            // No state to update
        }

        private final SpanParser.ResultConsumer insert = new SpanParser.ResultConsumer() {
            @Override
            public void accept(JSONPointer jp, int start, int length) {
                // A pending remove can be cancelled only by the change that immediately follows
                // it, because any other insert flushes it below.
                if (pendingRemove != null &&
                    pendingRemove.equalIgnoringIndexes(jp) &&
                    isPartOf(pendingRemoveValue, newValue, start, length)) {
                    // This change is in a remove that we are holding the value for, and both the remove and insert are 
                    // part of the same, or a subset, of that remove
                    // Consume the pending remove, and replace both with a match
                    pendingRemove = null;
                    pendingRemoveValue = null;
                } else {
                    addInsert(jp, partOf(newValue, start, length));
                    addRemove(null, null);
                }
            }

            @Override
            public void splitStructureEnd(JSONPointer pointer, int elementCount, int start, int length) {
                insertedSplitStructures.put(pointer, new SplitStructure(elementCount, start, length));
            }
        };

        private final SpanParser.ResultConsumer remove = new SpanParser.ResultConsumer() {
            @Override
            public void accept(JSONPointer jp, int start, int length) {
                if (pendingInsert != null &&
                    pendingInsert.equalIgnoringIndexes(jp) &&
                    isPartOf(pendingInsertValue, oldValue, start, length)) {
                    // This change is in an insert that we are holding the value for, and both the remove and insert are
                    // part of the same remove
                    // Consume the pending insert, and replace both with a match
                    pendingInsert = null;
                    pendingInsertValue = null;
                } else {
                    // Removed values are copies taken from the old value, while inserted values
                    // are views onto newValue's array.
                    addRemove(jp, copyPartOf(oldValue, start, length));
                    addInsert(null, null);
                }
            }

            @Override
            public void splitStructureEnd(JSONPointer pointer, int elementCount, int start, int length) {
                removedSplitStructures.put(pointer, new SplitStructure(elementCount, start, length));
            }
        };

        private void checkInvariants() {
            // A parser behind its offset means the delta does not fit the two values.
            if (oldParser.nextByte() < this.oldOffset) {
                throw new InvalidDataException("Invalid binary delta");
            }
            if (newParser.nextByte() < this.newOffset) {
                throw new InvalidDataException("Invalid binary delta");
            }
        }

        // Remove descendants of removed structures where we removed the complete structure
        // Replace the structure value with the full value from the old value
        private void replaceFullRemovedStructures() {
            // Post-order visits children before parents, so nested structures collapse before a
            // parent's child count is compared. If all 3 elements of /a were removed, the entry
            // has 3 children, equal to elements 3. It then becomes the whole array and its
            // children are dropped.
            for (Iterator<JSONPointerMap<SplitStructure>.Entry> i = this.removedSplitStructures.postOrder(); i.hasNext(); ) {
                JSONPointerMap<SplitStructure>.Entry s = i.next();
                SplitStructure split = s.getValue();
                JSONPointerMap<JSON>.Entry entry = removed.getEntry(s.getPointer());
                // entry may not exist because it was cancelled with an insert during delta computation
                if (entry != null && entry.numberOfChildren() == split.elements) {
                    entry.setValue(copyPartOf(oldValue, split.start, split.length));
                    entry.removeDescendants();
                }
            }
        }

        // Replace inserted structures where we inserted the complete structure
        // Replace the structure value with the full value from the new value
        // Correctly handled overlapping replacements by a post-order traversal
        private void replaceFullInsertedStructures() {
            // Same post-order rule as for removals, so an outer complete structure replaces inner
            // entries already collapsed.
            for (Iterator<JSONPointerMap<SplitStructure>.Entry> i = this.insertedSplitStructures.postOrder(); i.hasNext(); ) {
                JSONPointerMap<SplitStructure>.Entry s = i.next();
                SplitStructure split = s.getValue();
                JSONPointerMap<JSON>.Entry entry = inserted.getEntry(s.getPointer());
                // entry may not exist because it was cancelled with a remove during delta computation
                if (entry != null && entry.numberOfChildren() == split.elements) {
                    entry.setValue(partOf(newValue, split.start, split.length));
                    entry.removeDescendants();
                }
            }
        }
        
        private void addInsert(JSONPointer nextPointer, JSONImpl nextValue) {
            // The previously held change is recorded before the new one is held; nulls just flush.
            if (this.pendingInsert != null) {
                inserted.put(this.pendingInsert, this.pendingInsertValue);
            }
            this.pendingInsert = nextPointer;
            this.pendingInsertValue = nextValue;
        }

        private void addRemove(JSONPointer nextPointer, JSONImpl nextValue) {
            if (this.pendingRemove != null) {
                removed.put(this.pendingRemove, this.pendingRemoveValue);
            }
            this.pendingRemove = nextPointer;
            this.pendingRemoveValue = nextValue;
        }
    }

    private static JSONImpl partOf(JSONImpl value, int start, int length) {
        // Shares value's array; start is relative to the value, not the array.
        return new JSONImpl(value.bytes(), value.offset() + start, length);
    }

    private static JSONImpl copyPartOf(JSONImpl value, int start, int length) {
        final int offsetStart = value.offset() + start;
        // With value offset 10, start 4 and length 3, this copies indexes 14 to 16 into a new
        // array at offset 0.
        byte[] bytes = Arrays.copyOfRange(value.bytes(), offsetStart, offsetStart + length);
        return new JSONImpl(bytes, 0, length);
    }

    private static boolean isPartOf(JSONImpl cbor, JSONImpl other, int start, int length) {
        // True only when the bytes at start in other equal all of cbor, with the same length.
        return cbor.equalBytes(other.bytes(), other.offset() + start, length);
    }

    @NotThreadSafe
    private static final class LastResult implements SpanParser.ResultConsumer {

        private final JSONPointerMap<SplitStructure> splitStructures;
        private JSONPointer last;
        private int lastStart;
        private int lastLength;

        LastResult(JSONPointerMap<SplitStructure> splitStructures) {
            this.splitStructures = splitStructures;
        }

        @Override
        public void accept(JSONPointer jp, int start, int length) {
            last = jp;
            lastStart = start;
            lastLength = length;
        }

        boolean foundLast() {
            return last != null;
        }

        void consumeLast(SpanParser.ResultConsumer delegate) {
            // Callers check foundLast() first.
            assert last != null;
            delegate.accept(last, lastStart, lastLength);
        }

        @Override
        public void splitStructureEnd(JSONPointer pointer, int elementCount, int start, int length) {
            splitStructures.put(pointer, new SplitStructure(elementCount, start, length));
        }
    }

    @Immutable
    private static final class SplitStructure {
        private final int elements;
        private final int start;
        private final int length;

        SplitStructure(int elements, int start, int length) {
            this.elements = elements;
            this.start = start;
            this.length = length;
        }
    }

    @Override
    public ChangeMap removed() {
        return new ChangeMapImpl(removed);
    }
    
    @Override
    public ChangeMap inserted() {
        return new ChangeMapImpl(inserted);
    }
    
    @Override
    public boolean hasChanges() {
        return removed.size() != 0 || inserted.size() != 0;
    }

    @Override
    public String toString() {
        // The capacity is a rough estimate of about 10 characters per change.
        StringBuffer sb = new StringBuffer((removed.size() + inserted.size()) * 10);
        sb.append("REMOVE ");
        sb.append(removed);
        sb.append(" INSERT ");
        sb.append(inserted);
        return sb.toString();
    }

    @Immutable
    private static final class ChangeMapImpl extends AbstractMap<String, JSON> implements ChangeMap {

        private final JSONPointerMap<JSON> parts;
        /**
         * Created once and read from parts on each use, so it always reflects parts.
         */
        private final Set<Map.Entry<String, JSON>> entrySet = new ChangeSet();

        ChangeMapImpl(JSONPointerMap<JSON> parts) {
            this.parts = parts;
        }

        @Override
        public boolean containsKey(Object key) {
            // Keys are JSON pointer strings, parsed on every lookup.
            return this.parts.contains(JSONPointer.parse((String) key));
        }

        @Override
        public JSON get(Object key) {
            return this.parts.get(JSONPointer.parse((String) key));
        }

        @Override
        public Set<Map.Entry<String, JSON>> entrySet() {
            return entrySet;
        }
        
        @Override
        public ChangeMap descendants(String pointer) {
            return new ChangeMapImpl(parts.descendants(JSONPointer.parse(pointer)));
        }
        
        @Override
        public ChangeMap intersection(String pointer) {
            return new ChangeMapImpl(parts.intersection(JSONPointer.parse(pointer)));
        }
        
        private final class ChangeSet extends AbstractSet<Map.Entry<String, JSON>> {
            @Override
            public Iterator<Map.Entry<String, JSON>> iterator() {
                final Iterator<JSONPointerMap<JSON>.Entry> i = parts.iterator();
                return new Iterator<Map.Entry<String, JSON>>() {

                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public Map.Entry<String, JSON> next() {
                        return new ChangeMapEntry(i.next());
                    }

                    @Override
                    public void remove() {
                        // The change map is read-only.
                        throw new UnsupportedOperationException();
                    }};
            }

            @Override
            public int size() {
                return parts.size();
            }
        }
    }

    private static final class ChangeMapEntry implements Map.Entry<String, JSON> {
        private final JSONPointerMap<JSON>.Entry n;

        private ChangeMapEntry(JSONPointerMap<JSON>.Entry n) {
            this.n = n;
        }

        @Override
        public String getKey() {
            return n.getPointer().toString();
        }

        @Override
        public JSON getValue() {
            return n.getValue();
        }
        
        @Override
        public JSON setValue(JSON value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this ) {
                return true;
            } else if (o == null || !(o instanceof ChangeMapEntry)) {
                return false;
            } else {
                // Equality and hash are those of the wrapped pointer map entry.
                return this.n.equals(((ChangeMapEntry)o).n);
            }
        }

        @Override
        public int hashCode() {
            return n.hashCode();
        }
        
        @Override
        public String toString() {
            return this.n.toString();
        }
    }
}
