package com.dortaria.diffusion.topics.collections;

/**
 * An index of value nodes, updated as nodes are added to and removed from a hierarchy.
 */
interface Index {

    /**
     * An index that ignores all updates.
     */
    Index NULL_INDEX = new Index() {
        // Stands in when no hash index is kept, so transformations can call put and remove
        // unconditionally.
        @Override
        public void put(ValueNode node) {
        }

        @Override
        public void remove(ValueNode node) {
        }
    };

    void put(ValueNode node);

    void remove(ValueNode node);
}
