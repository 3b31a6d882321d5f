/*
 * Lets a copy of a hash index share the per-depth maps of its source and clone each map the first
 * time this copy fetches it through getMap. Only HashIndex's insert and remove paths call getMap.
 * The cloned bits mark the depths this instance owns, and every setMap sets one.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Extension of {@link HashIndex} that lazily clones the underlying {@link SubstringMap}s before changes.
 */
@NotThreadSafe
final class CopyOnWriteHashIndex extends HashIndex {

    private final BitSet cloned = new BitSet();

    CopyOnWriteHashIndex() {
        super();
    }

    CopyOnWriteHashIndex(CopyOnWriteHashIndex former) {
        super(former);
    }

    @Override
    protected SubstringMap<ValueNode> getMap(int depth) {
        SubstringMap<ValueNode> existing = super.getMap(depth);
        // On the first fetch at this depth, the shared map is copied and installed through setMap,
        // which marks the depth so later calls reuse the copy.
        if (!cloned.get(depth)) {
            SubstringMap<ValueNode> result = new SubstringMap<>(existing);
            setMap(depth, result);
            return result;
        }
        return existing;
    }

    @Override
    protected void setMap(int depth, SubstringMap<ValueNode> map) {
        cloned.set(depth);
        super.setMap(depth, map);
    }

}
