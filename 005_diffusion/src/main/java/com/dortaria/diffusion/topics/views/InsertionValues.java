package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stores inserted values so they can be reused when removing the inserted value.
 */
final class InsertionValues {

    /**
     * Returned by get when nothing is stored, so callers always receive a pair and never null;
     * both of its elements are null.
     */
    private static final Pair<IBytes, IBytes> NULL_PAIR = Pair.of(null, null);

    /**
     * Guarded by this object's monitor; every access is through a synchronized method.
     */
    private final Map<InsertionValueKey, Pair<IBytes, IBytes>> theValues = new HashMap<>();

    /**
     * Saves the inserted values.
     *
     * @param key  the key identifying the location of the value
     * @param oldValue  the inserted value
     * @param newValue  the replacement inserted value
     */
    synchronized void save(InsertionValueKey key, IBytes oldValue, IBytes newValue) {
        // Saving two nulls deletes the entry instead of storing an empty pair, so get answers
        // NULL_PAIR either way and the map does not keep entries that carry nothing.
        if (oldValue == null && newValue == null) {
            theValues.remove(key);
        }
        else {
            theValues.put(key, Pair.of(oldValue, newValue));
        }
    }

    /**
     * Retrieves the inserted values.
     *
     * @param key  the key identifying the location of the value
     * @return saved values
     */
    synchronized Pair<IBytes, IBytes> get(InsertionValueKey key) {
        return theValues.getOrDefault(key, NULL_PAIR);
    }

    /**
     * Removes saved values for the source topic.
     *
     * @param topicId  removed topic
     */
    synchronized void topicRemoved(int topicId) {
        // Drops the entries for every path under that source topic.
        theValues.entrySet().removeIf(entry -> entry.getKey().sourceTopicId == topicId);
    }

    /**
     * Creates a key identifying the location of the inserted value.
     *
     * @param ctx  context for evaluating the topic view
     * @param path  the location of the value
     * @return key
     */
    static InsertionValueKey insertionValueKey(TopicViewEvaluationContext ctx, PathStack path) {
        return new InsertionValueKey(ctx, path);
    }

    /**
     * The key identifying where the value has been inserted.
     */
    static final class InsertionValueKey {

        private final int sourceTopicId;
        private final String path;

        /**
         * The path is copied to a string here, so later pushes and pops on the PathStack do not
         * change the key.
         */
        private InsertionValueKey(TopicViewEvaluationContext ctx, PathStack pathStack) {
            sourceTopicId = ctx.getSource().getTopicId();
            path = pathStack.toString();
        }

        @Override
        public int hashCode() {
            // Hash and equality both use the topic id and the path string; keep the two in step.
            return Objects.hash(sourceTopicId, path);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof InsertionValueKey other)) {
                return false;
            }
            return sourceTopicId == other.sourceTopicId
                && path.equals(other.path);
        }

    }

}
